package com.zalvovan.google.agesignals;

/**
 * detailCode values for {@link AgeSignalsResult}:
 * <ul>
 *   <li>NONE: no error.</li>
 *   <li>-11001 / -11002 / -11003: verification required / consent pending / consent declined.</li>
 * </ul>
 * Other values are error codes passed through from the Google Play Age Signals API.
 */
public final class DetailCode {

    /**
     * NONE is used both for completed results and for fallbacks built without a store error code.
     */
    public static final int NONE = 0;
    public static final int GOOGLE_VERIFICATION_REQUIRED = -11001;
    public static final int GOOGLE_CONSENT_PENDING = -11002;
    public static final int GOOGLE_CONSENT_DECLINED = -11003;

    private DetailCode() {
    }
}
