/*
 * Tests TermsOfService's public entry points against the real age-signals manager.
 * requestStoreAgeSignals must answer exactly once on the main thread, fall back when there is no
 * activity, and ignore a null listener. openStore must launch the Play Store only when a launcher
 * activity resolves. TopActivityProvider's static fields are reset by reflection before each test,
 * so tracking from an earlier test does not leak in.
 */
package com.zalvovan.google.agesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.zalvovan.google.agesignals.internal.TopActivityProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {
    private final List<AgeSignalsResult> results = new ArrayList<>();
    private final List<Boolean> onMainThread = new ArrayList<>();

    /**
     * Advances the main looper's clock in 100 ms steps, up to 100 steps (ten seconds of simulated
     * time), until an answer arrives. The listener records whether it ran on the main thread, and
     * that flag is asserted for the single answer.
     */
    private AgeSignalsResult request(Activity activity) {
        TermsOfService.requestStoreAgeSignals(activity, result -> {
            onMainThread.add(Looper.getMainLooper().isCurrentThread());
            results.add(result);
        });
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1, results.size());
        assertTrue(onMainThread.get(0));
        return results.get(0);
    }

    @Test
    public void withoutAPlayStoreTheRealManagerLeadsToTheStoreGuide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AgeSignalsResult result = request(activity);
        // The real manager answers PLAY_STORE_NOT_FOUND (-2): not transient, so the store guide.
        assertEquals(ResultCase.BLOCKED_STORE_GUIDE.getValue(), result.getResultCase());
        assertEquals(-2, result.getDetailCode());
        assertFalse(result.isEntryAllowed());
    }

    /** Activity tracking is process-wide: each test starts as a fresh process would. */
    @Before
    public void noTrackedActivity() throws Exception {
        // The names must match TopActivityProvider's private statics; renaming them there makes
        // this reset throw NoSuchFieldException.
        Field application = TopActivityProvider.class.getDeclaredField("trackedApplication");
        application.setAccessible(true);
        application.set(null, null);
        Field top = TopActivityProvider.class.getDeclaredField("top");
        top.setAccessible(true);
        // top is reset to an empty reference rather than null, since current() and clearIfTop call
        // top.get() without a null check.
        top.set(null, new WeakReference<Activity>(null));
    }

    @Test
    public void withoutAnyActivityEntryFallsBack() {
        // With a null activity and none tracked, entry is expected to fall back as allowed, with
        // DetailCode.NONE.
        AgeSignalsResult result = request(null);
        assertEquals(ResultCase.ENTRY_FALLBACK.getValue(), result.getResultCase());
        assertEquals(DetailCode.NONE, result.getDetailCode());
        assertTrue(result.isEntryAllowed());
    }

    @Test
    public void aNullListenerIsIgnored() {
        // hasStartedTracking stays false even with a valid activity, so a null listener is
        // expected to return before any activity tracking is registered.
        TermsOfService.requestStoreAgeSignals(Robolectric.buildActivity(Activity.class).setup().get(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(TopActivityProvider.hasStartedTracking());
    }

    @Test
    public void openStoreStartsTheStoreWhenItCanBeLaunched() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // At first nothing resolves the Play Store launcher intent, so openStore returns false.
        // After a ResolveInfo is registered for that intent, it returns true and starts
        // com.android.vending with FLAG_ACTIVITY_NEW_TASK.
        assertFalse(TermsOfService.openStore(activity));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, store);
        assertTrue(TermsOfService.openStore(activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
