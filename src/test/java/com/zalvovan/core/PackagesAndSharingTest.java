/*
 * Tests package-presence checks, installer lookup, the Play Games feature check and text sharing.
 * They drive Robolectric's shadow PackageManager to install packages, set install sources and
 * declare system features, and read started intents back from the application and activity
 * shadows.
 */
package com.zalvovan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zalvovan.core.utility.Utility;
import com.zalvovan.google.util.GoogleNativeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackagesAndSharingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with the given enabled flag in the shadow package manager.
     * googlePackagesAndInstaller relies on a second install of the same name taking effect, to
     * flip Play services from disabled to enabled.
     */
    private void install(String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void googlePackagesAndInstaller() {
        assertFalse(GoogleNativeUtils.isPackageInstalledAndEnabled(app, "com.android.vending"));
        install("com.android.vending", true);
        assertTrue(GoogleNativeUtils.isPackageInstalledAndEnabled(app, "com.android.vending"));
        // The Play Store alone is not enough: isGooglePlayInstalled stays false until
        // com.google.android.gms is installed and enabled, and a disabled copy counts as absent.
        assertFalse(GoogleNativeUtils.isGooglePlayInstalled(app));
        install("com.google.android.gms", false);
        assertFalse(GoogleNativeUtils.isPackageInstalledAndEnabled(app, "com.google.android.gms"));
        assertFalse(GoogleNativeUtils.isGooglePlayInstalled(app));
        install("com.google.android.gms", true);
        assertTrue(GoogleNativeUtils.isGooglePlayInstalled(app));

        // Without install source info the installer name is empty. Once it is set, both
        // GoogleNativeUtils and Utility report the store package.
        assertEquals("", GoogleNativeUtils.getInstallingPackageName(app));
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", GoogleNativeUtils.getInstallingPackageName(app));
        assertEquals("com.android.vending", Utility.getInstallingPackageName(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // isRunOnGooglePlayGames follows the HPE_EXPERIENCE system feature and is false until the
        // shadow declares it.
        assertFalse(GoogleNativeUtils.isRunOnGooglePlayGames(activity));
        shadowOf(app.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertTrue(GoogleNativeUtils.isRunOnGooglePlayGames(activity));
    }

    @Test
    public void shareStartsAChooserOfTheText() {
        // Shared from the application context, the chooser must carry FLAG_ACTIVITY_NEW_TASK,
        // since a non-activity context has no task to start into. Started from an activity, the
        // flag is expected absent.
        Utility.share(app, "https://example.com/invite");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped ACTION_SEND intent is read with the typed getParcelableExtra overload and
        // must be text/plain with the shared string as EXTRA_TEXT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("https://example.com/invite", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utility.share(activity, "hello");
        Intent fromActivity = shadowOf(activity).getNextStartedActivity();
        assertEquals("hello", fromActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, fromActivity.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
