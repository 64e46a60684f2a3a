/*
 * Checks that both activities rebroadcast each intent they get that has extras. The launch intent
 * and the first onNewIntent carry pushId p1 and p2, and the last intent carries no extras at all.
 * Exactly two forwards are therefore expected, in that order, each set to package
 * com.zalvovan.sololv and carrying a broadcastSenderName extra. A receiver on the Application
 * collects them in received.
 */
package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zalvovan.sololv.SLUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentForwardingTest {
    private static final String ACTION = "com.zalvovan.sololv.TEST_ACTION";
    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    private static Intent withExtras(int n) {
        return new Intent(ACTION).putExtra("pushId", "p" + n);
    }

    private void assertForwarded(Class<? extends Activity> activity) {
        ActivityController<? extends Activity> controller =
            Robolectric.buildActivity(activity, withExtras(1)).create();
        controller.newIntent(withExtras(2));
        controller.newIntent(new Intent(ACTION));
        // Queued broadcasts reach the receiver only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, received.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("p" + (i + 1), received.get(i).getStringExtra("pushId"));
            assertEquals("com.zalvovan.sololv", received.get(i).getPackage());
            assertNotNull(received.get(i).getStringExtra("broadcastSenderName"));
        }
        assertTrue(controller.get() != null);
    }

    @Test
    public void unityActivityRebroadcastsIntentsWithExtras() {
        assertForwarded(SLUnityPlayerActivity.class);
    }

    @Test
    public void kotlinActivityRebroadcastsIntentsWithExtras() {
        assertForwarded(NMUnityPlayerActivity.class);
    }
}
