package com.zalvovan.sololv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): launches the manifest's launcher activity under Robolectric, does the
 * Unity engine's part (tells the activity that Unity is ready) and prints what reached Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();

        SLUnityPlayerActivity.onUnityReady();
        while (SLUnityPlayerActivity.isInitializing()) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        for (String[] message : UnityPlayer.getSentMessages()) {
            System.out.println("Sent to Unity: " + String.join(" ", message));
        }
    }
}
