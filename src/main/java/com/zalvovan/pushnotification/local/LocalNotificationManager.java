/*
 * Validates a local notification request, packs its fields into WorkManager input data and
 * enqueues a delayed one-time job that LocalNotificationWorker runs. Each job is enqueued as
 * unique work named from the notification id. Each job also carries a common tag and a per-group
 * tag, so cancelLocalNotification stops one job by id and cancelAllLocalNotifications stops every
 * pending job this class enqueued. The manager is a lazily created singleton with no instance
 * fields, so calls share only WorkManager's own stored state.
 */
package com.zalvovan.pushnotification.local;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.util.DLog;

import java.util.concurrent.TimeUnit;

public class LocalNotificationManager {

    private static final String TAG = "LocalPushNotification";

    /**
     * Negative return codes, each tied to one failed check in setLocalNotification.
     */
    static final int ERR_SECONDS = -1;
    static final int ERR_GROUP_ID = -2;
    static final int ERR_CONTENT = -4;

    private static LocalNotificationManager INSTANCE = null;

    private LocalNotificationManager() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create a separate instance.
     */
    public static synchronized LocalNotificationManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new LocalNotificationManager();
        return INSTANCE;
    }

    private static final String TAG_MAIN_WORK = "CPP-Local-Notification";
    private static final String TAG_PREFIX_GROUP = "CPP-Local-Group-";
    private static final String TAG_PREFIX_WORK = "CPP-Local-";

    /**
     * Returns the notification id of the scheduled job or one of the ERR codes. Checks run in the
     * order delay, group, message, so with several bad inputs the first failing check decides the
     * code; for example, delaySeconds 0 with groupId -1 returns ERR_SECONDS. A null message throws
     * NullPointerException at the emptiness check.
     */
    public int setLocalNotification(String message, String title,
                                    int groupId, int delaySeconds,
                                    String executeUrl,
                                    String attachmentUrl,
                                    String extra,
                                    String largeIconUrl,
                                    String bigContentText, String bigContentTitle,
                                    String customChannelId,
                                    Context context) {
        DLog.d("Call setLocalNotification ----------\n" +
                "message: " + message + "\n" +
                "title: " + title + "\n" +
                "groupId: " + groupId + "\n" +
                "delaySeconds: " + delaySeconds + "\n" +
                "executeUrl: " + executeUrl + "\n" +
                "attachmentUrl: " + attachmentUrl + "\n" +
                "extra: " + extra + "\n" +
                "largeIconUrl: " + largeIconUrl + "\n" +
                "bigContentText: " + bigContentText + "\n" +
                "bigContentTitle: " + bigContentTitle + "\n" +
                "customChannelId: " + customChannelId + "\n----------");

        if (delaySeconds <= 0) {
            Log.d(TAG, "seconds must be greater than 0");
            return ERR_SECONDS;
        }

        if (groupId < 0) {
            Log.d(TAG, "groupId must be equal to or greater than 0");
            return ERR_GROUP_ID;
        }

        if (message.isEmpty()) {
            Log.d(TAG, "payload.content is empty");
            return ERR_CONTENT;
        }

        Context appContext = context.getApplicationContext();
        int notificationId = NotificationUtils.getNotificationId(appContext);
        // local notification group ids are offset from remote ones
        int notificationGroupId = 300000000 + groupId;

        // Example: groupId 5 gives notificationGroupId 300000005 and groupKey
        // "CPP-Local-300000005". LocalNotificationWorker reads these keys back by the same names,
        // so renaming one here without changing the worker breaks it.
        Data inputData = new Data.Builder()
                .putInt("notificationId", notificationId)
                .putInt("groupId", notificationGroupId)
                .putString("groupKey", TAG_PREFIX_WORK + notificationGroupId)
                .putString("title", title)
                .putString("alert", message)
                .putString("large-icon", largeIconUrl)
                .putString("big-title", bigContentTitle)
                .putString("big-alert", bigContentText)
                .putString("bigPictureUrl", attachmentUrl)
                .putString("executeUrl", executeUrl)
                .putString("extraKeys", extra)
                .putString("channelId", customChannelId)
                .build();

        // The per-group tag uses the raw groupId (CPP-Local-Group-5 for groupId 5), not the offset
        // value stored in the input data. The delay counts from the moment of enqueueing.
        OneTimeWorkRequest locationRequest = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInputData(inputData)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .addTag(TAG_MAIN_WORK)
                .addTag(TAG_PREFIX_GROUP + groupId)
                .build();

        //append 시 worker 간 ordering 보장
        WorkManager workManager = WorkManager.getInstance(context);
        // With notificationId 42 the unique name is CPP-Local-42, the same name
        // cancelLocalNotification rebuilds. Under APPEND, a request whose name is already in use
        // runs after the existing work rather than replacing it.
        workManager.enqueueUniqueWork(
                TAG_PREFIX_WORK + notificationId,
                ExistingWorkPolicy.APPEND,
                locationRequest
        );

        DLog.d("LocalNotification scheduled - notificationId: " + notificationId);

        return notificationId;
    }

    /**
     * Returns false only for a non-positive id. True means cancellation of the unique work
     * CPP-Local-<id> was requested, not that such work existed.
     */
    public boolean cancelLocalNotification(Context context, int notificationId) {
        DLog.d("cancelNotification - notificationID: " + notificationId);
        if (notificationId <= 0) {
            Log.d(TAG, "notificationID must be greater than 0.");
            return false;
        }

        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork(TAG_PREFIX_WORK + notificationId);
        return true;
    }

    /**
     * Every request built by setLocalNotification carries TAG_MAIN_WORK, so this cancels all of
     * them that are still pending, whatever their group.
     */
    public void cancelAllLocalNotifications(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelAllWorkByTag(TAG_MAIN_WORK);
    }
}
