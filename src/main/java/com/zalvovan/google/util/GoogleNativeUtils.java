/*
 * Static helpers that ask the PackageManager about the device and this app: a system feature,
 * whether packages are installed and enabled, and which package installed this app. On a null
 * context or an unknown package they return false or an empty string rather than throwing.
 */
package com.zalvovan.google.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class GoogleNativeUtils {
    public static boolean isRunOnGooglePlayGames(Activity activity) {
        if (activity == null) {
            return false;
        }
        PackageManager pm = activity.getPackageManager();
        // Returns true if it runs on Google Play Games.
        return pm.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    public static boolean isPackageInstalledAndEnabled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            // Flags 0 requests no extra package details, and an unknown package throws
            // NameNotFoundException, which becomes false below.
            ApplicationInfo applicationInfo = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
            return applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isGooglePlayInstalled(Context context) {
        boolean isPlayStoreInstalledAndEnabled = isPackageInstalledAndEnabled(context, "com.android.vending");
        boolean isPlayServiceInstalledAndEnabled = isPackageInstalledAndEnabled(context, "com.google.android.gms");
        // Both the Play Store and Play services packages must be installed and enabled, so either
        // one missing or disabled gives false.
        return isPlayStoreInstalledAndEnabled && isPlayServiceInstalledAndEnabled;
    }

    public static String getInstallingPackageName(Context context) {
        String packageName = "";
        if (context == null) return packageName;

        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        try {
            // getInstallSourceInfo is available from API 30 (R), so older devices use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageName = pm.getInstallSourceInfo(pkgName).getInstallingPackageName();
            } else {
                packageName = pm.getInstallerPackageName(pkgName);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // A null installer name becomes an empty string, so callers never receive null.
        return packageName == null ? "" : packageName;
    }
}
