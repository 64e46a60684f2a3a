/*
 * Runs one store age-signal check at a time and fans its outcome out to every caller that asked
 * while it was running. verify queues the callback, and only the first caller starts the chain:
 * requestAccess asks for access, then onAccessResult either decides or calls checkAgeSignals,
 * whose onCheckResult maps consent status and age bounds into a result. Failures from either step
 * go to onStoreFailure, which retries from the access request while SessionState allows. Every
 * path ends in finish, which empties the queue, clears inFlight and posts the result through
 * callbackExecutor, where the task listeners also run.
 */
package com.zalvovan.google.agesignals.internal;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsStatus;
import com.google.android.play.agesignals.model.SignificantChangeStatus;
import com.zalvovan.google.agesignals.AgeSignalsResult;
import com.zalvovan.google.agesignals.DetailCode;
import com.zalvovan.google.agesignals.ResultCase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class AgeSignalsService {

    public interface ResultCallback {
        void onResult(AgeSignalsResult result);
    }

    /**
     * Guards waiting and inFlight, which callers and completion listeners touch from different
     * threads.
     */
    private final Object lock = new Object();
    private final AgeSignalsManager manager;
    private final SessionState session;
    private final Executor callbackExecutor;
    /**
     * Callbacks of every caller waiting on the current request; finish drains them together.
     */
    private final List<ResultCallback> waiting = new ArrayList<>();
    /**
     * True from the leader's start until finish; while it is set, new verify calls only join the
     * queue.
     */
    private boolean inFlight = false;

    public AgeSignalsService(AgeSignalsManager manager,
                             SessionState session,
                             Executor callbackExecutor) {
        this.manager = manager;
        this.session = session;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * The callback is queued under the same lock as the leader decision. A caller therefore either
     * joins the running request and appears in finish's snapshot, or starts a new request.
     */
    public void verify(final Activity activity, ResultCallback callback) {
        boolean leader;
        synchronized (lock) {
            waiting.add(callback);
            leader = !inFlight;
            if (leader) {
                inFlight = true;
            }
        }
        if (!leader) {
            AgeSignalsLog.trace("request", "joined in-flight request");
            return;
        }
        AgeSignalsLog.trace("request", "started");
        requestAccess(activity);
    }

    private void requestAccess(final Activity activity) {
        // Exceptions thrown while building or submitting the request go to onStoreFailure, so they
        // take the same retry path as a failed task.
        try {
            AgeSignalsAccessRequest request = AgeSignalsAccessRequest.builder()
                    .setActivity(activity)
                    .build();
            manager.requestAgeSignalsAccess(request)
                    .addOnCompleteListener(callbackExecutor, new OnCompleteListener<AgeSignalsAccessResult>() {
                        @Override
                        public void onComplete(Task<AgeSignalsAccessResult> task) {
                            if (!task.isSuccessful()) {
                                onStoreFailure(task.getException(), activity);
                                return;
                            }
                            onAccessResult(task.getResult(), activity);
                        }
                    });
        } catch (Throwable t) {
            onStoreFailure(t, activity);
        }
    }

    private void onAccessResult(AgeSignalsAccessResult accessResult, Activity activity) {
        // A null access result or null status is treated as entry allowed with no age bounds.
        Integer status = (accessResult == null) ? null : accessResult.ageSignalsStatus();
        AgeSignalsLog.trace("access", "ageSignalsStatus=" + status);

        if (status == null) {
            AgeSignalsLog.trace("access", "null status — entry allowed");
            finish(completed(null, null));
            return;
        }

        // Only SHARED leads to a second call that reads the age range. VERIFICATION_REQUIRED
        // blocks entry, and any other status completes without bounds.
        switch (status.intValue()) {
            case AgeSignalsStatus.SHARED:
                checkAgeSignals(activity);
                return;
            case AgeSignalsStatus.VERIFICATION_REQUIRED:
                finish(new AgeSignalsResult(
                        ResultCase.BLOCKED_AGE_VERIFICATION,
                        DetailCode.GOOGLE_VERIFICATION_REQUIRED,
                        false,
                        null,
                        null));
                return;
            default:
                AgeSignalsLog.trace("access", "entry allowed — status=" + status);
                finish(completed(null, null));
                return;
        }
    }

    private void checkAgeSignals(final Activity activity) {
        try {
            AgeSignalsRequest request = AgeSignalsRequest.builder().build();
            manager.checkAgeSignals(request)
                    .addOnCompleteListener(callbackExecutor, new OnCompleteListener<com.google.android.play.agesignals.AgeSignalsResult>() {
                        @Override
                        public void onComplete(Task<com.google.android.play.agesignals.AgeSignalsResult> task) {
                            if (!task.isSuccessful()) {
                                onStoreFailure(task.getException(), activity);
                                return;
                            }
                            onCheckResult(task.getResult());
                        }
                    });
        } catch (Throwable t) {
            onStoreFailure(t, activity);
        }
    }

    /**
     * A PENDING or DECLINED significant-change status blocks entry as BLOCKED_PARENTAL_CONSENT but
     * still reports any age bounds. Every other case, including a null status, completes with the
     * bounds, which may be null.
     */
    private void onCheckResult(com.google.android.play.agesignals.AgeSignalsResult result) {
        Integer consentStatus = (result == null) ? null : result.significantChangeStatus();
        Integer ageLower = (result == null) ? null : result.ageLower();
        Integer ageUpper = (result == null) ? null : result.ageUpper();

        AgeSignalsLog.trace("check", "significantChangeStatus=" + consentStatus
                + " lowerHeld=" + (ageLower != null) + " upperHeld=" + (ageUpper != null));

        if (consentStatus != null) {
            if (consentStatus.intValue() == SignificantChangeStatus.PENDING) {
                finish(new AgeSignalsResult(
                        ResultCase.BLOCKED_PARENTAL_CONSENT,
                        DetailCode.GOOGLE_CONSENT_PENDING,
                        false,
                        ageLower,
                        ageUpper));
                return;
            }
            if (consentStatus.intValue() == SignificantChangeStatus.DECLINED) {
                finish(new AgeSignalsResult(
                        ResultCase.BLOCKED_PARENTAL_CONSENT,
                        DetailCode.GOOGLE_CONSENT_DECLINED,
                        false,
                        ageLower,
                        ageUpper));
                return;
            }
        }

        finish(completed(ageLower, ageUpper));
    }

    private void onStoreFailure(Throwable t, Activity activity) {
        // Failures that are not AgeSignalsException are counted as INTERNAL_ERROR, which makes
        // them retryable.
        int detailCode = (t instanceof AgeSignalsException)
                ? ((AgeSignalsException) t).getErrorCode()
                : AgeSignalsErrorCode.INTERNAL_ERROR;
        // -8 and -100 are retried while the session budget lasts
        boolean retryable = (detailCode == AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR || detailCode == AgeSignalsErrorCode.INTERNAL_ERROR);
        AgeSignalsLog.trace("gateway", "failure errorCode=" + detailCode + " retryable=" + retryable);

        // Any other error code blocks entry with BLOCKED_STORE_GUIDE, passes the store code
        // through as detailCode and leaves the budget untouched.
        if (!retryable) {
            finish(new AgeSignalsResult(
                    ResultCase.BLOCKED_STORE_GUIDE,
                    detailCode,
                    false,
                    null,
                    null));
            return;
        }

        // With a limit of three, the first two retryable failures bring the count to 1 and then 2
        // and retry; the third reaches 3 and ends in an entry-allowed fallback. The count never
        // resets, so once the budget is spent, a later request falls back on its first retryable
        // failure.
        session.recordFailedAttempt(detailCode);

        if (session.hasRemainingBudget()) {
            AgeSignalsLog.trace("budget", "retrying");
            // A retry restarts from the access request even when the failure came from
            // checkAgeSignals.
            requestAccess(activity);
            return;
        }

        AgeSignalsLog.trace("budget", "exhausted — fallback");
        finish(fallback(detailCode));
    }

    private AgeSignalsResult completed(Integer ageLowerBound, Integer ageUpperBound) {
        return new AgeSignalsResult(
                ResultCase.ENTRY_COMPLETED,
                DetailCode.NONE,
                true,
                ageLowerBound,
                ageUpperBound);
    }

    private AgeSignalsResult fallback(int detailCode) {
        return new AgeSignalsResult(
                ResultCase.ENTRY_FALLBACK,
                detailCode,
                true,
                null,
                null);
    }

    /**
     * The queue is copied and cleared, and inFlight is reset, before dispatch, so a callback that
     * calls verify again starts a fresh request. All targets then run in one task on
     * callbackExecutor, in the order they were queued.
     */
    private void finish(final AgeSignalsResult result) {
        final List<ResultCallback> targets;
        synchronized (lock) {
            targets = new ArrayList<>(waiting);
            waiting.clear();
            inFlight = false;
        }

        AgeSignalsLog.trace("finish", "resultCase=" + result.getResultCase()
                + " detailCode=" + result.getDetailCode()
                + " entryAllowed=" + result.isEntryAllowed()
                + " listeners=" + targets.size());

        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (ResultCallback callback : targets) {
                    callback.onResult(result);
                }
            }
        });
    }
}
