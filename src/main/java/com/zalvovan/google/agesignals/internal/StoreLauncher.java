/*
 * Opens the store package's launch activity from a given activity and returns a boolean saying
 * whether the launch went through, tracing each outcome.
 */
package com.zalvovan.google.agesignals.internal;

import android.app.Activity;
import android.content.Intent;

public final class StoreLauncher {

    private static final String STORE_PACKAGE = "com.android.vending";

    public static boolean open(Activity activity) {
        if (activity == null) {
            AgeSignalsLog.trace("store", "launch skipped — no activity");
            return false;
        }
        try {
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(STORE_PACKAGE);
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // activity, and that counts as failure.
            if (launchIntent == null) {
                AgeSignalsLog.trace("store", "launch failed — store not launchable");
                return false;
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(launchIntent);
            AgeSignalsLog.trace("store", "launched");
            return true;
        } catch (Throwable t) {
            AgeSignalsLog.trace("store", "launch failed — " + t.getClass().getSimpleName());
            return false;
        }
    }

    private StoreLauncher() {
    }
}
