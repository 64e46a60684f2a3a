/*
 * Drives AgeSignalsService with FakeAgeSignalsManager, queueing the next access result, age result
 * or exception on the fake before each call. Results are delivered through MainThreadExecutor, so
 * every verification idles the main looper before reading them. setUp builds a new service and
 * SessionState for each test, so state kept across calls, such as the retry budget spent in
 * transientErrorsAreRetriedThenFallBack, starts over in every test.
 */
package com.zalvovan.google.agesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.zalvovan.google.agesignals.internal.AgeSignalsService;
import com.zalvovan.google.agesignals.internal.MainThreadExecutor;
import com.zalvovan.google.agesignals.internal.SessionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The decision tree, with the library's FakeAgeSignalsManager standing for the Play Store. */
@RunWith(RobolectricTestRunner.class)
public class AgeSignalsServiceTest {
    private final FakeAgeSignalsManager store = new FakeAgeSignalsManager();
    private final List<AgeSignalsResult> results = new ArrayList<>();
    private AgeSignalsService service;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = new AgeSignalsService(store, new SessionState(), new MainThreadExecutor());
    }

    /**
     * Clears earlier results, runs one verification and idles the main looper so the executor's
     * posted delivery runs, then asserts exactly one result arrived.
     */
    private AgeSignalsResult verify() {
        results.clear();
        service.verify(activity, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private void accessStatus(Integer status) {
        store.setNextAgeSignalsAccessResult(AgeSignalsAccessResult.builder().setAgeSignalsStatus(status).build());
    }

    /**
     * A null argument leaves that field unset on the fake result. For example, check(null, 18,
     * null) gives a lower bound of 18 with no upper bound and no status.
     */
    private void check(Integer consentStatus, Integer lower, Integer upper) {
        store.setNextAgeSignalsResult(com.google.android.play.agesignals.AgeSignalsResult.builder()
                .setSignificantChangeStatus(consentStatus).setAgeLower(lower).setAgeUpper(upper).build());
    }

    @Test
    public void grantedAccessCompletesWithTheAgeRange() {
        // Status 1 with ages 13 to 15 completes entry carrying both bounds. Status 2 also
        // completes, but here the lower bound is expected null.
        accessStatus(1);
        check(null, 13, 15);
        AgeSignalsResult result = verify();
        assertEquals(ResultCase.ENTRY_COMPLETED.getValue(), result.getResultCase());
        assertTrue(result.isEntryAllowed());
        assertEquals(Integer.valueOf(13), result.getAgeLowerBound());
        assertEquals(Integer.valueOf(15), result.getAgeUpperBound());

        accessStatus(2);
        AgeSignalsResult other = verify();
        assertEquals(ResultCase.ENTRY_COMPLETED.getValue(), other.getResultCase());
        assertNull(other.getAgeLowerBound());
    }

    @Test
    public void verificationAndParentalConsentBlock() {
        // Access status 3 blocks on age verification. With access granted, status 2 from the age
        // check blocks as consent pending and 3 as consent declined, and the age bounds are still
        // reported.
        accessStatus(3);
        AgeSignalsResult verification = verify();
        assertEquals(ResultCase.BLOCKED_AGE_VERIFICATION.getValue(), verification.getResultCase());
        assertEquals(DetailCode.GOOGLE_VERIFICATION_REQUIRED, verification.getDetailCode());
        assertFalse(verification.isEntryAllowed());

        accessStatus(1);
        check(2, 13, 15);
        AgeSignalsResult pending = verify();
        assertEquals(ResultCase.BLOCKED_PARENTAL_CONSENT.getValue(), pending.getResultCase());
        assertEquals(DetailCode.GOOGLE_CONSENT_PENDING, pending.getDetailCode());
        assertEquals(Integer.valueOf(13), pending.getAgeLowerBound());
        check(3, 13, 15);
        assertEquals(DetailCode.GOOGLE_CONSENT_DECLINED, verify().getDetailCode());
    }

    @Test
    public void aStoreErrorLeadsToTheStoreGuide() {
        // An access request failing with -6 is expected to block with the store guide, passing -6
        // through as the detail code.
        store.setNextRequestAgeSignalsAccessException(new AgeSignalsException(-6));
        AgeSignalsResult result = verify();
        assertEquals(ResultCase.BLOCKED_STORE_GUIDE.getValue(), result.getResultCase());
        assertEquals(-6, result.getDetailCode());
        assertFalse(result.isEntryAllowed());
    }

    @Test
    public void transientErrorsAreRetriedThenFallBack() {
        // The age check fails with -8. Entry is expected to fall back and be allowed, with -8 kept
        // as the detail code.
        accessStatus(1);
        store.setNextAgeSignalsException(new AgeSignalsException(-8));
        AgeSignalsResult result = verify();
        assertEquals(ResultCase.ENTRY_FALLBACK.getValue(), result.getResultCase());
        assertEquals(-8, result.getDetailCode());
        assertTrue(result.isEntryAllowed());

        // The budget is spent: the next transient error (-100) falls back at once.
        store.setNextRequestAgeSignalsAccessException(new AgeSignalsException(-100));
        assertEquals(-100, verify().getDetailCode());
    }

    @Test
    public void aRequestInFlightIsJoined() {
        accessStatus(1);
        check(null, 18, null);
        service.verify(activity, results::add);
        service.verify(activity, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
        assertSame(results.get(0), results.get(1));
    }
}
