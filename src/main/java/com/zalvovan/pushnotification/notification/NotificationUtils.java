/*
 * Static helpers for the push code: checking whether this process is in the foreground, issuing a
 * rising notification id that is kept in NotificationSharedPref, checking whether notifications
 * are allowed for the app and optionally one channel, and supplying PendingIntent flags.
 */
package com.zalvovan.pushnotification.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.pushnotification.preference.NotificationSharedPref;

import java.util.List;

public class NotificationUtils {
    public static final int GRANTED_CODE_DENIED = 1;
    public static final int GRANTED_CODE_AUTHORIZED = 2;

    /**
     * Finds the running-process entry whose pid matches this process and reports whether its
     * importance is IMPORTANCE_FOREGROUND; a null list or no matching entry gives false.
     */
    public static boolean isAppForeground(Context context) {
        boolean isAppForeground = false;
        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
        if (runningAppProcessInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessInfoList) {
                if (runningAppProcessInfo.pid == pid) {
                    isAppForeground = (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                    break;
                }
            }
        }

        return isAppForeground;
    }

    /**
     * Loads the last id, starts over when it has reached 200000000, adds one and saves the result
     * before returning it, so ids run from 1 to 200000000 and wrap. For example, a saved 199999999
     * gives 200000000, and the next call resets that to 0 and returns 1.
     */
    public static int getNotificationId(Context context) {
        final int INIT_NOTI_ID = 0;

        NotificationSharedPref notificationSharedPref = NotificationSharedPref.getInstance();
        // init is called here so the shared preferences are usable even when this runs before any
        // other setup.
        notificationSharedPref.init(context);
        int curNotiId = notificationSharedPref.loadNotificationId();
        if (curNotiId >= 200000000) {
            curNotiId = INIT_NOTI_ID;
        }
        curNotiId += 1;

        notificationSharedPref.saveNotificationId(curNotiId);

        return curNotiId;
    }

    public static boolean isNotificationEnabled(Context context) {
        return isNotificationEnabled(context, "");
    }

    /**
     * An empty id checks only the app-wide switch; otherwise a channel set to IMPORTANCE_NONE also
     * makes the result false.
     */
    public static boolean isNotificationEnabled(Context context, String receivedChannelId) {
        boolean isPermissionAllowed = false;
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        boolean isEnabled = notificationManagerCompat.areNotificationsEnabled();
        boolean isChannelEnabled = true;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            if (!receivedChannelId.isEmpty()) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(receivedChannelId);
                int channelImportance = notificationChannel.getImportance();
                if (channelImportance == NotificationManager.IMPORTANCE_NONE) {
                    isChannelEnabled = false;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null channel for an unknown id, counts the channel as
            // enabled, so only the app-wide switch decides.
            isChannelEnabled = true;
        }

        if (isEnabled && isChannelEnabled) {
            isPermissionAllowed = true;
        }
        return isPermissionAllowed;
    }

    /**
     * FLAG_IMMUTABLE stops receivers from altering the intent, and FLAG_UPDATE_CURRENT lets a
     * matching pending intent keep its slot while taking the new extras.
     */
    public static int getUpdateCurrentFlag() {
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
