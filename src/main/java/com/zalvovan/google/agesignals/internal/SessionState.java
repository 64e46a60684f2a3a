/*
 * Counts failed retryable store attempts against a limit of three and keeps the last failure code.
 * Every field is read and written under one lock because callers and completion callbacks may use
 * it from different threads. No method resets the count, so the budget covers the object's whole
 * lifetime.
 */
package com.zalvovan.google.agesignals.internal;

public final class SessionState {

    private static final int MAX_ATTEMPTS = 3;

    private final Object lock = new Object();
    private int failedAttemptCount = 0;
    private int lastFailureDetailCode = 0;

    public boolean hasRemainingBudget() {
        synchronized (lock) {
            return failedAttemptCount < MAX_ATTEMPTS;
        }
    }

    /**
     * The new count is captured inside the lock, so the trace logged outside it shows this call's
     * value, for example "consumed 2/3".
     */
    public void recordFailedAttempt(int detailCode) {
        int count;
        synchronized (lock) {
            failedAttemptCount++;
            lastFailureDetailCode = detailCode;
            count = failedAttemptCount;
        }
        AgeSignalsLog.trace("budget", "consumed " + count + "/" + MAX_ATTEMPTS);
    }

    public int lastFailureDetailCode() {
        synchronized (lock) {
            return lastFailureDetailCode;
        }
    }

    public int consumedBudgetCount() {
        synchronized (lock) {
            return failedAttemptCount;
        }
    }
}
