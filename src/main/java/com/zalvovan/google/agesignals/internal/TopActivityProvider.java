package com.zalvovan.google.agesignals.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity on top through the application's lifecycle callbacks, registered once per
 * application, on that of the activity given. The activity is held weakly.
 */
public final class TopActivityProvider {

    private static Application trackedApplication;
    private static WeakReference<Activity> top = new WeakReference<>(null);

    /**
     * A null activity registers nothing. The given activity counts as the top one until another
     * resumes.
     */
    public static synchronized void ensureRegistered(Activity activity) {
        if (activity == null || activity.getApplication() == trackedApplication) {
            return;
        }
        trackedApplication = activity.getApplication();
        top = new WeakReference<>(activity);
        trackedApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                setTop(resumed);
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                clearIfTop(destroyed);
            }

            @Override
            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityPaused(Activity paused) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
        AgeSignalsLog.trace("activity", "tracking started");
    }

    private static synchronized void setTop(Activity activity) {
        top = new WeakReference<>(activity);
    }

    private static synchronized void clearIfTop(Activity activity) {
        if (top.get() == activity) {
            top = new WeakReference<>(null);
        }
    }

    /** The tracked top activity, or null. */
    public static synchronized Activity current() {
        return top.get();
    }

    public static synchronized boolean hasStartedTracking() {
        return trackedApplication != null;
    }

    private TopActivityProvider() {
    }
}
