/*
 * Lists which branch of the age-signal decision produced a result, each with a fixed int that
 * getValue supplies to AgeSignalsResult.
 */
package com.zalvovan.google.agesignals;

public enum ResultCase {

    ENTRY_COMPLETED(0),
    ENTRY_FALLBACK(1),
    ENTRY_NOT_PERFORMED(2),
    BLOCKED_AGE_VERIFICATION(3),
    BLOCKED_STORE_INFO(4),
    BLOCKED_PARENTAL_CONSENT(5),
    BLOCKED_STORE_GUIDE(6);

    private final int value;

    ResultCase(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
