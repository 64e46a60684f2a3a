/*
 * Tests NMToast's display queue. RecordingActivity hands out a Proxy over its real window manager
 * that records each view passed to addView and forwards every call, so tests can see which toasts
 * appeared and whether they are still attached. waitFor alternates 10 ms sleeps with main-looper
 * idles for up to 500 rounds, about 5 s, then asserts the condition.
 */
package com.zalvovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NMToastTest {
    /** The game's activity, with a window manager that records every view shown in it. */
    public static class RecordingActivity extends Activity {
        /**
         * Kept in addView order; entries stay in the list after their view is removed from the
         * window.
         */
        final List<View> shown = new ArrayList<>();
        private WindowManager recording;

        @Override
        public Object getSystemService(String name) {
            if (!Context.WINDOW_SERVICE.equals(name)) {
                return super.getSystemService(name);
            }
            // Built once, so repeated lookups of the window service give the same proxy and all
            // views are recorded into one list.
            if (recording == null) {
                WindowManager real = (WindowManager) super.getSystemService(name);
                recording = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                        new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                            // args[0] is the view being added; removeView and every other method
                            // pass straight through.
                            if (method.getName().equals("addView")) {
                                shown.add((View) args[0]);
                            }
                            return method.invoke(real, args);
                        });
            }
            return recording;
        }
    }

    private RecordingActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
    }

    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void toastIsShownForItsDurationThenRemoved() throws Exception {
        // 300 is the duration; the view only has to leave the window within waitFor's roughly 5 s.
        NMToast toast = NMToast.makeText(activity, "Saved", 300);
        toast.show();
        waitFor(() -> activity.shown.size() == 1);
        View view = activity.shown.get(0);
        assertEquals("Saved", ((TextView) view).getText().toString());
        assertTrue(view.isAttachedToWindow());
        waitFor(() -> !view.isAttachedToWindow());
    }

    @Test
    public void aSixthQueuedToastIsNotShownAndCancelRemovesOne() throws Exception {
        // 60000 keeps first showing while the six others queue behind it.
        NMToast first = NMToast.makeText(activity, "first", 60000);
        first.show();
        waitFor(() -> activity.shown.size() == 1);
        for (int i = 1; i <= 6; i++) {
            NMToast.makeText(activity, "queued " + i, 5).show();
        }
        // After the showing toast is cancelled the queued ones follow; each has duration 5, so
        // they pass quickly.
        first.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> activity.shown.size() == 6);
        // A further 300 ms and idle show that no seventh view, which would be queued 6, turns up
        // later.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, activity.shown.size());
        // The last view recorded is queued 5, so the five kept toasts were shown in queue order.
        assertEquals("queued 5", ((TextView) activity.shown.get(5)).getText().toString());
    }
}
