/*
 * Robolectric tests of device and identifier lookups. They cover DeviceInfo's app, locale,
 * carrier, screen and installer readings, the advertising id reported through DeviceInfo and
 * ADIDManager, and the app set id from AppSetManager. Each test builds a fresh activity with
 * activity contexts enabled. Asynchronous answers are collected in lists or queues, and the main
 * looper is idled by hand so that posted callbacks run.
 */
package com.zalvovan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalvovan.AppSetManager;
import com.zalvovan.core.device.DeviceInfo;
import com.zalvovan.unity.ADIDManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The qualifiers fix locale en-US and an xhdpi screen of 360 by 640 dp, which the DeviceInfo
 * assertions rely on. 360 dp times density 2 gives 720 pixels wide, 640 dp gives 1280 high, and
 * the scale factor reads 2.0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class DeviceIdsTest {
    private Activity activity;

    /** As on a device, the activity's context is one of its display (Robolectric's option for it). */
    @Before
    public void setUp() {
        System.setProperty("robolectric.createActivityContexts", "true");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so the flag is cleared after each test and does not
        // carry into other test classes run in the same JVM.
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Test
    public void deviceInfoReadsAppLocaleCarrierDisplayAndInstaller() {
        DeviceInfo info = new DeviceInfo();
        assertEquals("1.2.96", info.getApplicationVersion(activity));
        assertEquals("en-US", info.getDeviceLanguageCode(activity));
        // Before an operator name is set the carrier reads UNKNOWN. The shadow TelephonyManager
        // then supplies one, which is read back on the next call.
        assertEquals("UNKNOWN", info.getNetworkCarrierName(activity));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier One");
        assertEquals("Carrier One", info.getNetworkCarrierName(activity));
        assertEquals("{\"x\":720, \"y\":1280}", info.getScreenSize(activity));
        assertEquals(2.0f, info.getScaleFactor(activity), 0f);
        // No install source is recorded until the package manager shadow sets one, so the
        // installer name starts empty.
        assertEquals("", info.getInstallingPackageName(activity));
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", info.getInstallingPackageName(activity));
    }

    @Test
    public void advertisingIdIsKeptAndReported() throws Exception {
        BlockingQueue<String> ids = new ArrayBlockingQueue<>(2);
        new DeviceInfo().refreshAdid(activity, ids::add);
        // poll waits up to five seconds and returns null on timeout, in which case isEmpty throws
        // and the test fails.
        String adid = ids.poll(5, TimeUnit.SECONDS);
        assertFalse(adid.isEmpty());

        List<Object[]> answers = new ArrayList<>();
        // Each answer records the state, the id and whether the callback ran on the main thread;
        // the third element is asserted true.
        ADIDManager.getAdvertisingId(activity, (state, id) ->
                answers.add(new Object[] {state, id, Looper.getMainLooper().isCurrentThread()}));
        awaitMainThread(answers, 1);
        // State 2 with the same id that refreshAdid reported is expected while ad tracking is not
        // limited.
        assertEquals(2, answers.get(0)[0]);
        assertEquals(adid, answers.get(0)[1]);
        assertEquals(true, answers.get(0)[2]);

        // The user limits ad tracking in the Google settings.
        activity.getSharedPreferences("google_ads_identifier", Context.MODE_PRIVATE).edit()
                .putBoolean("limit_ad_tracking", true).commit();
        ADIDManager.getAdvertisingId(activity, (state, id) -> answers.add(new Object[] {state, id}));
        awaitMainThread(answers, 2);
        // Once limit_ad_tracking is set in the google_ads_identifier preferences, the expected
        // state becomes 3.
        assertEquals(3, answers.get(1)[0]);
    }

    /**
     * Runs up to 500 rounds, each sleeping 10 ms and then running the main looper's pending tasks,
     * so background work has time to post its answer. It stops as soon as size answers are present
     * (about five seconds at most), then asserts the exact count.
     */
    private static void awaitMainThread(List<?> answers, int size) throws InterruptedException {
        for (int i = 0; i < 500 && answers.size() < size; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(size, answers.size());
    }

    @Test
    public void appSetIdIsFetchedOnceThenStored() {
        // The first calls return an empty id and scope 0, before the fetch has delivered. Idling
        // the main looper lets it deliver; after that the id is non-empty, identical across calls,
        // longer than eight characters, and the scope is 1.
        assertEquals("", AppSetManager.getAppSetId(activity));
        assertEquals(0, AppSetManager.getAppSetIdScope(activity));
        shadowOf(Looper.getMainLooper()).idle();
        String id = AppSetManager.getAppSetId(activity);
        assertFalse(id.isEmpty());
        assertEquals(id, AppSetManager.getAppSetId(activity));
        assertEquals(1, AppSetManager.getAppSetIdScope(activity));
        assertTrue(id.length() > 8);
    }
}
