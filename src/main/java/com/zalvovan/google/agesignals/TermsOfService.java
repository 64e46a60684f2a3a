/*
 * Public entry point for the store age-signal check. requestStoreAgeSignals resolves an activity,
 * lazily builds one shared AgeSignalsService and forwards its result to the listener. When no
 * activity is found or the manager cannot be created, it posts an entry-allowed ENTRY_FALLBACK
 * result instead. The service and callback executor are static and are created once under the
 * class lock, so later requests reuse the same SessionState and its retry count. openStore
 * launches the store through StoreLauncher with the same activity fallback.
 */
package com.zalvovan.google.agesignals;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.zalvovan.google.agesignals.internal.AgeSignalsLog;
import com.zalvovan.google.agesignals.internal.AgeSignalsService;
import com.zalvovan.google.agesignals.internal.MainThreadExecutor;
import com.zalvovan.google.agesignals.internal.SessionState;
import com.zalvovan.google.agesignals.internal.StoreLauncher;
import com.zalvovan.google.agesignals.internal.TopActivityProvider;

import java.util.concurrent.Executor;

public final class TermsOfService {

    private static AgeSignalsService service;
    private static Executor callbackExecutor;

    public static void requestStoreAgeSignals(Activity activity, final StoreAgeSignalsListener listener) {
        if (listener == null) {
            AgeSignalsLog.trace("request", "rejected — listener is null");
            return;
        }

        TopActivityProvider.ensureRegistered(activity);

        // An explicit activity takes priority; otherwise the top activity tracked by
        // TopActivityProvider is used.
        final Activity resolvedActivity = (activity != null) ? activity : TopActivityProvider.current();
        AgeSignalsLog.trace("activity", "resolved=" + (resolvedActivity != null) + " injected=" + (activity != null));

        if (resolvedActivity == null) {
            AgeSignalsLog.trace("activity", "unavailable — fallback (tracking=" + TopActivityProvider.hasStartedTracking() + ")");
            deliverFallback(listener);
            return;
        }

        // Catching Throwable means errors such as a missing class, not only exceptions, turn a
        // manager-creation failure into the fallback.
        try {
            ensureInitialized(resolvedActivity);
        } catch (Throwable t) {
            AgeSignalsLog.trace("init", "manager unavailable (" + t.getClass().getSimpleName() + ") — fallback");
            deliverFallback(listener);
            return;
        }

        service.verify(resolvedActivity, new AgeSignalsService.ResultCallback() {
            @Override
            public void onResult(AgeSignalsResult result) {
                listener.onResult(result);
            }
        });
    }

    /**
     * Builds an ENTRY_FALLBACK result with DetailCode.NONE, entry allowed and no age bounds, and
     * posts it through the same shared executor that service results use.
     */
    private static void deliverFallback(final StoreAgeSignalsListener listener) {
        final AgeSignalsResult fallback =
                new AgeSignalsResult(ResultCase.ENTRY_FALLBACK, DetailCode.NONE, true, null, null);
        callbackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                listener.onResult(fallback);
            }
        });
    }

    /**
     * Falls back to the tracked top activity when none is passed; the result is false if neither
     * exists or the launch fails.
     */
    public static boolean openStore(Activity activity) {
        final Activity fallback = (activity == null) ? TopActivityProvider.current() : activity;
        return StoreLauncher.open(fallback);
    }

    /**
     * Synchronized so that concurrent first calls create only one service. The service is built
     * from the application context and, once set, is never replaced.
     */
    private static synchronized void ensureInitialized(Activity activity) {
        if (service != null) {
            return;
        }

        final Context context = activity.getApplicationContext();
        final AgeSignalsManager manager = AgeSignalsManagerFactory.create(context);
        service = new AgeSignalsService(
                manager,
                new SessionState(),
                callbackExecutor());
    }

    /**
     * Lazily creates, under the class lock, the single executor shared by fallback delivery and
     * the service.
     */
    private static synchronized Executor callbackExecutor() {
        if (callbackExecutor == null) {
            callbackExecutor = new MainThreadExecutor();
        }
        return callbackExecutor;
    }

    private TermsOfService() {
    }

    public interface StoreAgeSignalsListener {
        void onResult(AgeSignalsResult result);
    }
}
