/*
 * Runs when a scheduled local notification job comes due. Unless the app is in the foreground with
 * foreground local pushes disabled, it rebuilds a NotificationPayload from the job's input data
 * and hands it to NotificationController for display. The payload's click action is a
 * PendingIntent that launches the app's launcher activity, carrying the extra keys and execute URL
 * taken from the input data.
 */
package com.zalvovan.pushnotification.local;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationWorker extends Worker {

    private static final String TAG = "LocalNotificationWorker";

    public LocalNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Suppression needs both conditions: a foreground app and the preference turned off. When
        // the app is in the background, the preference plays no part.
        boolean appIsForeground = NotificationUtils.isAppForeground(getApplicationContext());
        boolean allowForegroundWhenPush = CPPNativeShredPref.getInstanceWithInit(getApplicationContext()).isAllowForegroundLocalPush();

        if (appIsForeground && !allowForegroundWhenPush) {
            Log.d(TAG, "Foreground local notification is NOT allowed");
            // Reporting success even when nothing is shown ends the job without a retry, so a
            // suppressed notification is dropped rather than delayed. Under the APPEND chain, a
            // failed result would also fail any work queued behind it.
            return Result.success();
        }

        Data data = getInputData();
        NotificationPayload notificationPayload = makePayloadFromInputData(getApplicationContext(), data);
        DLog.d("doWork - notificationPayload: " + notificationPayload);
        NotificationController notificationController = new NotificationController();
        notificationController.showNotification(getApplicationContext(), notificationPayload);

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    @NonNull
    private NotificationPayload makePayloadFromInputData(Context context, Data data) {
        String executeUrl = Utils.optString(data.getString("executeUrl"));
        // Request code for the click PendingIntent, taken from the clock so separate notifications
        // get separate PendingIntents instead of sharing one and its extras; for example,
        // 1700000012345 ms gives 12345. The modulo keeps the value under 100000000 so it fits in
        // an int, and values repeat every 100000000 ms.
        int random = (int) (System.currentTimeMillis() % 100000000);
        String extraKeys = Utils.optString(data.getString("extraKeys"));

        NotificationPayload notificationPayload = new NotificationPayload();
        notificationPayload.notificationId = data.getInt("notificationId", 0);
        notificationPayload.notificationGroupId = data.getInt("groupId", 300000000);
        notificationPayload.notificationGroupKey = Utils.optString(data.getString("groupKey"), "Local");
        notificationPayload.contentTitle = Utils.optString(data.getString("title"), Utils.getApplicationLabel(context));
        notificationPayload.contentText = Utils.optString(data.getString("alert"));
        notificationPayload.largeIconUrl = Utils.optString(data.getString("large-icon"));
        notificationPayload.bigContentTitle = Utils.optString(data.getString("big-title"));
        notificationPayload.bigContentText = Utils.optString(data.getString("big-alert"));
        notificationPayload.bigPictureUrl = Utils.optString(data.getString("bigPictureUrl"));
        notificationPayload.clickIntent = getNotificationClickIntent(context, executeUrl, random, extraKeys);
        notificationPayload.pushSendType = NotificationPayload.SendType.TYPE_LOCAL_PUSH;
        notificationPayload.customChannelId = Utils.optString(data.getString("channelId"));

        return notificationPayload;
    }

    /**
     * Returns null when the package has no launch intent, which leaves the payload without a click
     * action.
     */
    private PendingIntent getNotificationClickIntent(
            Context context, String pushExecuteUrl, int random, String extraKeys) {
        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (resultIntent == null) {
            return null;
        }

        // NEW_TASK is required to start an activity from a non-activity context. SINGLE_TOP reuses
        // the activity if it is already on top instead of stacking another copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!extraKeys.isEmpty()) {
            try {
                // Each top-level key becomes a string extra via optString, so numbers and nested
                // objects arrive as their text. Malformed JSON throws in this constructor, so no
                // extra keys are added, but the execute URL and action are still set.
                JSONObject extraJson = new JSONObject(extraKeys);

                Iterator<String> keys = extraJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    resultIntent.putExtra(key, extraJson.optString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!pushExecuteUrl.isEmpty()) {
            resultIntent.putExtra("pushExecuteUrl", pushExecuteUrl);
        }
        // A fixed action made of the package name plus .push.action.CLICK gives the launched
        // activity a value to test when telling a notification click from a normal launch.
        resultIntent.setAction(context.getPackageName() + ".push.action.CLICK");

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                random,
                resultIntent,
                NotificationUtils.getUpdateCurrentFlag()
        );
        return pendingIntent;
    }
}
