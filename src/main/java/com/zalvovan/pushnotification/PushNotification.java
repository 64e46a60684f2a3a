package com.zalvovan.pushnotification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.zalvovan.pushnotification.local.LocalNotificationManager;
import com.zalvovan.pushnotification.notification.NotificationChannelManager;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.permission.PermissionRequestManager;
import com.zalvovan.pushnotification.preference.NotificationSharedPref;
import com.zalvovan.pushnotification.remote.RemoteNotificationManager;
import com.zalvovan.pushnotification.util.DLog;

/**
 * Static entry point for the push feature. Each call is forwarded to a manager singleton or to a
 * new NotificationChannelManager instance.
 */
public class PushNotification {

    // The NotificationPermissionResultListener Call's results.
    public static int PERMISSION_CODE_GRANTED = 0;
    public static int PERMISSION_CODE_DENIED = -1;
    public static int PERMISSION_CODE_NONE = -99;

    /**
     * This method is used to request a remote push token.
     * @param context Context whose main looper receives the result.
     * @param listener The listener to receive remote push token.
     */
    public static void requestRemotePushToken(final Context context, final RemotePushTokenListener listener) {
        DLog.d("Call requestRemotePushToken");
        // The token request runs on a new background thread, so this method returns before any
        // token is delivered.
        new Thread(() -> {
            RemoteNotificationManager.getInstance().requestRemotePushToken(jsonString -> {
                DLog.d("onNewToken : " + jsonString);
                // The result is posted to the main looper of the given context, so onNewToken
                // always runs on the main thread, whichever thread the manager calls back on.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNewToken(jsonString);
                    }
                });
            });
        }).start();
    }

    /**
     * This method is used to set a local push notification.
     * @param title Title of notification.
     * @param message Message of notification.
     * @param interval Delay of notification, in seconds.
     * @param reservationIdx reservation index of notification: the group it is shown in.
     * @param sound Notification sound name.
     * @param largeIcon Large icon.
     * @param smallIcon The resource name of the small icon.
     * @param data Data of notification.
     * @param bigText Big text.
     * @param picUrl Picture url.
     * @return The notification id, which cancelLocalNotification takes, or -1 (delay), -2 (group) or -4 (message) for bad input.
     */
    public static int setLocalNotification(String title, String message, int interval, int reservationIdx, String sound, String largeIcon, String smallIcon, String data, String bigText, String picUrl, Context context) {
        return PushNotification.setLocalNotification(title, message, interval, reservationIdx, sound, largeIcon, smallIcon, "", data, bigText, picUrl, context);
    }

    public static int setLocalNotification(String title, String message, int interval, int reservationIdx, String sound_path, String largeIcon, String smallIcon, String channelId, String data, String bigText, String picUrl, Context context) {
        // Nulls are turned into "" so the local notification manager never receives a null string.
        if(title == null) title = "";
        if(message == null) message = "";
        if(sound_path == null) sound_path = "";
        if(largeIcon == null) largeIcon = "";
        if(smallIcon == null) smallIcon = "";
        if(channelId == null) channelId = "";
        if(data == null) data = "";
        if(bigText == null) bigText = "";
        if(picUrl == null) picUrl = "";
        return LocalNotificationManager.getInstance().setLocalNotification(message, title, reservationIdx, interval, "", picUrl, data, largeIcon, bigText, "", channelId, context);
    }

    /**
     * This method is used to cancel a local push notification.
     * @param context Application context.
     * @param reservationIdx notification id that setLocalNotification returned.
     * @return The result of canceling notification reservation.
     */
    public static boolean cancelLocalNotification(Context context, int reservationIdx) {
        DLog.d("Call cancelLocalNotification : " + reservationIdx);
        return LocalNotificationManager.getInstance().cancelLocalNotification(context, reservationIdx);
    }

    /**
     * This method is used to cancel all local push notification.
     * @param context Application context.
     */
    public static void cancelAllLocalNotifications(Context context) {
        DLog.d("Call cancelAllLocalNotifications");
        LocalNotificationManager.getInstance().cancelAllLocalNotifications(context);
    }

    /**
     * This method is used to check whether the notification permission is given.
     * @param context Application context.
     * @return notification setting status code.
     */
    public static int getNotificationSetting(Context context) {
        DLog.d("Call getNotificationSetting");
        // Returns 2 when notifications are enabled and 1 when they are not. These are not the
        // PERMISSION_CODE_* values.
        return NotificationUtils.isNotificationEnabled(context) ? NotificationUtils.GRANTED_CODE_AUTHORIZED : NotificationUtils.GRANTED_CODE_DENIED;
    }

    /**
     * This method is used to get a notification permission status code.
     * @param context Application context.
     * @return permission status code.
     */
    public static int getCurrentNotificationPermissionCode(Context context) {
        DLog.d("Call getCurrentNotificationPermissionCode");
        // Below API 33 there is no notification runtime permission, so the result stays
        // PERMISSION_CODE_NONE (-99).
        int permissionCode = PERMISSION_CODE_NONE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android sdk level 33 is a notification permission.
            // POST_NOTIFICATIONS
            boolean isPermission = PermissionRequestManager.getInstance().areNotificationsEnabled(context);
            // On API 33 and later the result depends only on areNotificationsEnabled, not on the
            // app's target SDK.
            permissionCode = isPermission ? PERMISSION_CODE_GRANTED : PERMISSION_CODE_DENIED;
        }

        return permissionCode;
    }

    /**
     * This method is used to request a notification permission. If the device runs sdk level 33 or later but the app
     * targets a lower sdk level, the default channel will be created instead.
     * @param context Application context.
     * @param listener  The listener to receive permission request result.
     */
    public static void requestNotificationPermission(Context context, NotificationPermissionResultListener listener) {
        DLog.d("Call requestNotificationPermission");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // The runtime request is made only when both the device and the app's target SDK are
            // 33 or higher.
            if (isTargetingMoreThanTiramisu(context)) {
                // Android sdk level 33 is a notification permission.
                // POST_NOTIFICATIONS
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.POST_NOTIFICATIONS;
                PermissionRequestManager.getInstance().requestPermission(context, permissions, new PermissionRequestManager.PermissionsResultListener() {
                    @Override
                    public void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean allGranted) {
                        // Only one permission is requested, so allGranted matches the
                        // POST_NOTIFICATIONS result.
                        int code = allGranted ? PERMISSION_CODE_GRANTED : PERMISSION_CODE_DENIED;
                        listener.onRequestPermissionResult(code);
                    }
                });
            } else {
                // Target sdk version is lower than 33. Notice permisson is not necessary.
                // Create default channel. recommendation.
                NotificationChannelManager channelManager = new NotificationChannelManager();
                // Only this branch creates the default channel. The pre-33 branch reports NONE
                // without creating any channel.
                channelManager.createDefaultChannel(context);

                // No need for permission
                listener.onRequestPermissionResult(PERMISSION_CODE_NONE);
            }
        }else{
            // Notice permisson is not necessary.
            // Does not set channel.
            listener.onRequestPermissionResult(PERMISSION_CODE_NONE);
        }
    }

    /**
     * This method is used to move notification setting screen.
     * @param context Application context.
     */
    public static void openAppNotificationSettings(Context context) {
        DLog.d("Call openAppNotificationSettings");
        PermissionRequestManager.getInstance().openAppNotificationSettings(context);
    }

    /**
     * This method is used to save remote notification response data.
     * @param data Remote notification response data
     */
    public static void setRemoteSettingResponse(String data) {
        DLog.d("Call setRemoteSettingResponse : " + data);
        NotificationSharedPref.getInstance().saveRemoteSettingResponse(data);
    }

    /**
     * If you want to apply a custom channel after creating the channel,
     * call this method to update the channel.
     * @param context Application context.
     */
    public static void updateCustomChannels(Context context) {
        DLog.d("Call updateCustomChannels");
        new NotificationChannelManager().updateCustomChannels(context);
    }

    // Android sdk level 33 is a notification permission.
    private static boolean isTargetingMoreThanTiramisu(Context context) {

        // Stays 0 below Android S or when the package lookup fails, and then the method returns
        // false. It is only called when the device is on API 33 or later, so the S check always
        // passes there.
        int targetSdkVersion = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                targetSdkVersion = context.getPackageManager().getTargetSdkVersion(context.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return targetSdkVersion >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * RemotePushTokenListener, a callback listener called after remote push token request.
     */
    public interface RemotePushTokenListener {
        /**
         * when issuing a new token
         * @param notificationToken the last token
         */
        void onNewToken(String notificationToken);
    }

    /**
     * Interface used to receive the result of a notification permission request.
     */
    public interface NotificationPermissionResultListener {
        /**
         * when getting the result of the permission request
         * @param resultCode result status of call. {@link PushNotification#PERMISSION_CODE_GRANTED} (0), {@link PushNotification#PERMISSION_CODE_DENIED} (-1), {@link PushNotification#PERMISSION_CODE_NONE} (-99)
         */
        void onRequestPermissionResult(int resultCode);
    }
}
