/*
 * Checks and requests runtime permissions for callers that are not activities and reports back
 * through PermissionsResultListener. requestPermission first computes grant states locally; if all
 * are granted it answers synchronously, otherwise it builds a main-looper ResultReceiver and hands
 * it to PermissionRequestActivity, which pings it when the system dialog closes, and the grant
 * states are then computed again. POST_NOTIFICATIONS is reported as granted below API 33. The
 * singleton also opens the app's notification settings and asks NotificationManagerCompat whether
 * notifications are enabled.
 */
package com.zalvovan.pushnotification.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequestManager {

    /**
     * Created lazily inside the synchronized getInstance; the class keeps no other state.
     */
    private static PermissionRequestManager INSTANCE;

    public static synchronized PermissionRequestManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PermissionRequestManager();
        }
        return INSTANCE;
    }

    private static final String PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    public interface PermissionsResultListener {
        void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean granted);
    }

    private PermissionRequestManager() {
    }

    public void openAppNotificationSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // EXTRA_APP_PACKAGE tells the settings screen which app's notification page to open.
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        context.startActivity(intent);
    }

    public void requestPermission(Context context, String[] permissions, PermissionsResultListener permissionsResultListener) {

        int[] grantResults = getGrantResult(context, permissions);

        if (isAllGranted(grantResults)) {
            // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so
            // every entry reads as granted.
            int[] resultDeniedSize = new int[permissions.length];
            permissionsResultListener.onRequestPermissionsResult(permissions, resultDeniedSize, true);
            return;
        }

        // A Handler on the main looper makes onReceiveResult, and so the listener, run on the main
        // thread. The activity's message carries no grant data, so grants are re-read here instead
        // of taken from resultData.
        ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                int[] grantResults = getGrantResult(context, permissions);
                permissionsResultListener.onRequestPermissionsResult(permissions, grantResults, isAllGranted(grantResults));
            }
        };

        PermissionRequestActivity.requestPermission(context, permissions, resultReceiver);
    }

    public boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private int[] getGrantResult(Context context, String[] permissions) {
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // Below API 33 the notification permission cannot be requested at runtime, so it is
            // reported granted instead of being checked.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) && permissions[i].equals(PERMISSION_POST_NOTIFICATIONS)) {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                grantResults[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
            }
        }

        return grantResults;
    }

    /**
     * Any single PERMISSION_DENIED makes the result false, e.g. {0, -1} gives false; an empty
     * array gives true.
     */
    private boolean isAllGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
}
