package com.zalvovan.google.agesignals;

/**
 * Age-signal check result.
 * <p>
 * resultCase records which branch of the decision tree produced this result. detailCode is the
 * Google Play Age Signals API error code or a {@link DetailCode} value. entryAllowed is the
 * consumer-screen hint: false means the consumer app must not enter. ageLowerBound and
 * ageUpperBound are only populated after an age signals check returned a range, and are null
 * in all other paths.
 */
public final class AgeSignalsResult {

    /**
     * Kept as the int from ResultCase.getValue(), so callers compare against those numbers, not
     * the enum.
     */
    private final int resultCase;
    private final int detailCode;
    private final boolean entryAllowed;
    private final Integer ageLowerBound;
    private final Integer ageUpperBound;

    /**
     * resultCase must be non-null because getValue() is called on it at once. The bounds are
     * stored as given and may be null.
     */
    public AgeSignalsResult(ResultCase resultCase, int detailCode, boolean entryAllowed,
                     Integer ageLowerBound, Integer ageUpperBound) {
        this.resultCase = resultCase.getValue();
        this.detailCode = detailCode;
        this.entryAllowed = entryAllowed;
        this.ageLowerBound = ageLowerBound;
        this.ageUpperBound = ageUpperBound;
    }

    public int getResultCase() { return resultCase; }
    public int getDetailCode() { return detailCode; }
    public boolean isEntryAllowed() { return entryAllowed; }
    public Integer getAgeLowerBound() { return ageLowerBound; }
    public Integer getAgeUpperBound() { return ageUpperBound; }
}
