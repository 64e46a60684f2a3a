/*
 * Tests that the NMSS init result reaches Unity only after onUnityReady, through the messages
 * UnityPlayer records, and that a retry during a running init reports a cancel and then the new
 * result. The sent-message list keeps growing across tests, so each test counts only what was
 * added after sentBefore. awaitInit polls isInitializing because init runs off the test thread.
 */
package com.zalvovan.sololv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import nmss.app.NmssSa;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SLUnityPlayerActivityTest {
    /**
     * Size of the shared sent-message list when the test began.
     */
    private int sentBefore;

    @Before
    public void unityNotReady() throws Exception {
        // The activity's state is static: every test starts as a fresh process would.
        Field ready = SLUnityPlayerActivity.class.getDeclaredField("mIsUnityReady");
        ready.setAccessible(true);
        ready.set(null, false);
        sentBefore = UnityPlayer.getSentMessages().size();
    }

    private static void awaitInit() throws InterruptedException {
        // Waits at most five seconds; the assertion afterwards fails if init is still running.
        long end = System.currentTimeMillis() + 5000;
        while (SLUnityPlayerActivity.isInitializing() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertFalse(SLUnityPlayerActivity.isInitializing());
    }

    private List<String[]> sentSinceStart() {
        List<String[]> all = UnityPlayer.getSentMessages();
        return all.subList(sentBefore, all.size());
    }

    @Test
    public void initResultReachesUnityOnlyAfterItIsReady() throws Exception {
        ActivityController<SLUnityPlayerActivity> controller =
            Robolectric.buildActivity(SLUnityPlayerActivity.class).setup();
        awaitInit();
        // Init registers NmssSa's custom messages; message "4" is expected to hold the emulator
        // text.
        assertEquals("Cannot run in an emulator environment.", NmssSa.getInstObj().getCustomMsg("4"));
        // Unity isn't ready, so the finished result is held back.
        assertTrue(sentSinceStart().isEmpty());

        SLUnityPlayerActivity.onUnityReady();
        // Readiness sends the held result exactly once, addressed to NmssManager.
        assertEquals(1, sentSinceStart().size());
        assertArrayEquals(new String[] {"NmssManager", "OnNmssInitComplete", "InitSuccess"}, sentSinceStart().get(0));

        // Unity ready first: a retried init reports as soon as it is done.
        controller.get().retryInitNmss();
        awaitInit();
        assertEquals(2, sentSinceStart().size());
        assertEquals("InitSuccess", sentSinceStart().get(1)[2]);
        SLUnityPlayerActivity.cancelInitNmss();
        // Cancelling after init has finished leaves nothing initializing.
        assertFalse(SLUnityPlayerActivity.isInitializing());
    }

    @Test
    public void retryDuringInitReportsTheCancelThenTheNewResult() throws Exception {
        // Counts calls to InitCallbackStrings to tell the first init from the second.
        AtomicInteger inits = new AtomicInteger();
        CountDownLatch secondInitMayEnd = new CountDownLatch(1);
        NmssSa.DetectCallBack original = SLUnityPlayerActivity.NmssDetectCallBack;
        // A slow NMSS init: the first runs until it is interrupted, the second until the test ends it.
        SLUnityPlayerActivity.NmssDetectCallBack = new NmssSa.DetectCallBack() {
            @Override
            public void onDetectNotify(int nRet, String szMsg) {
            }

            @Override
            public void InitCallbackStrings() {
                try {
                    if (inits.incrementAndGet() == 1) {
                        Thread.sleep(10_000);
                    } else {
                        secondInitMayEnd.await();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the init code can see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
            }
        };
        try {
            // Unity is ready before init starts, so results go out as soon as they exist;
            // sentBefore is taken afterwards so no earlier held message is counted.
            SLUnityPlayerActivity.onUnityReady();
            sentBefore = UnityPlayer.getSentMessages().size();
            SLUnityPlayerActivity activity = Robolectric.buildActivity(SLUnityPlayerActivity.class).setup().get();
            // Waits until the first init is inside the slow callback, so the retry interrupts it
            // there.
            while (inits.get() == 0) {
                Thread.sleep(5);
            }

            activity.retryInitNmss();
            // After 200 ms the cancel has been sent while the second init, blocked on the latch,
            // still runs.
            Thread.sleep(200);
            assertTrue(SLUnityPlayerActivity.isInitializing());
            assertEquals(1, sentSinceStart().size());
            assertEquals("InitCancelled: Thread was interrupted during initialization", sentSinceStart().get(0)[2]);

            secondInitMayEnd.countDown();
            awaitInit();
            assertEquals(2, sentSinceStart().size());
            assertEquals("InitSuccess", sentSinceStart().get(1)[2]);
        } finally {
            // Restores the static callback so later tests run the normal init.
            SLUnityPlayerActivity.NmssDetectCallBack = original;
        }
    }

    @Test
    public void pauseResumeAndTouchReachNmss() throws Exception {
        ActivityController<SLUnityPlayerActivity> controller =
            Robolectric.buildActivity(SLUnityPlayerActivity.class).setup();
        awaitInit();
        controller.pause();
        assertTrue(NmssSa.getInstObj().isPaused());
        controller.resume();
        assertFalse(NmssSa.getInstObj().isPaused());

        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (12, 34) must reach NMSS as its last point.
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
        assertArrayEquals(new float[] {12f, 34f}, NmssSa.getInstObj().getLastPoint(), 0f);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
