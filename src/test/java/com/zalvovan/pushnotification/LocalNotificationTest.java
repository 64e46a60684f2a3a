/*
 * Tests PushNotification's local notifications against a test WorkManager that uses a synchronous
 * executor. setLocalNotification returns an id and enqueues unique work named "CPP-Local-" plus
 * that id. workOf and stateOf look that work up, and delayPasses marks its initial delay as met,
 * which runs the worker at once. Posted notifications, their channels and their click intents are
 * then read through Robolectric's NotificationManager shadow. setUp resets channel settings and
 * the foreground flag through PushTestSupport, so every test starts in the background with the
 * same channel state.
 */
package com.zalvovan.pushnotification;

import static com.zalvovan.pushnotification.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        // SynchronousExecutor runs work on the calling thread, so a worker has finished by the
        // time delayPasses returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        PushTestSupport.resetChannelSettings();
        PushTestSupport.setForeground(false);
    }

    /**
     * The unique work name ties one id to one work item; the size check fails if scheduling
     * enqueued none or more than one.
     */
    private static UUID workOf(int notificationId) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("CPP-Local-" + notificationId).get();
        assertEquals(1, infos.size());
        return infos.get(0).getId();
    }

    private static WorkInfo.State stateOf(UUID work) throws Exception {
        // get() blocks on the future; with the synchronous executor it is already complete.
        return WorkManager.getInstance(app()).getWorkInfoById(work).get().getState();
    }

    private static void delayPasses(UUID work) {
        // Marks the initial delay as satisfied, so the worker runs now rather than after its
        // scheduled seconds.
        WorkManagerTestInitHelper.getTestDriver(app()).setInitialDelayMet(work);
    }

    @Test
    public void scheduledNotificationIsPostedOnItsChannelWithGroupSummary() throws Exception {
        // This overload has twelve arguments, including a channel id ("local_notice"), extras JSON
        // and big text; the shorter calls below pass none of these.
        int id = PushNotification.setLocalNotification("Title", "Message", 60, 5, "sound", "", "icon",
                "local_notice", "{\"stage\":\"3\"}", "Big text", "", app());
        UUID work = workOf(id);
        // Until the delay passes, the work is only enqueued and nothing is posted.
        assertEquals(WorkInfo.State.ENQUEUED, stateOf(work));
        assertNull(shadowOf(notificationManager).getNotification(id));

        delayPasses(work);

        Notification posted = shadowOf(notificationManager).getNotification(id);
        assertEquals("Title", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Big text", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("local_notice", posted.getChannelId());
        assertEquals("CPP-Local-300000005", posted.getGroup());
        // Each key of the extras JSON appears as a string extra on the click intent, so
        // {"stage":"3"} gives stage = "3".
        Intent click = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("3", click.getStringExtra("stage"));
        assertEquals("com.zalvovan.sololv.push.action.CLICK", click.getAction());

        // The group summary is posted under id 300000005, the number that also ends the group
        // name.
        Notification summary = shadowOf(notificationManager).getNotification(300000005);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("CPP-Local-300000005", summary.getGroup());

        // The channel is created when the notification is posted, named "Notices" with high
        // importance.
        NotificationChannel channel = notificationManager.getNotificationChannel("local_notice");
        assertEquals("Notices", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void notificationWithoutChannelUsesDefaultAndIdsDifferAndPersist() throws Exception {
        // The eleven-argument overload takes no channel id, so the notification falls back to the
        // "default" channel.
        int first = PushNotification.setLocalNotification("A", "First", 10, 0, "", "", "", "{\"k\":\"v\"}", "", "", app());
        int second = PushNotification.setLocalNotification("B", "Second", 10, 0, "", "", "", "", "", "", app());
        // Consecutive calls issue different ids, and the most recent one is saved under
        // "pre_notification_id".
        assertNotEquals(first, second);
        assertEquals(second, app().getSharedPreferences("push_notification_shared", Context.MODE_PRIVATE)
                .getInt("pre_notification_id", 0));

        // Only the first work item is run; the second stays enqueued.
        delayPasses(workOf(first));
        Notification posted = shadowOf(notificationManager).getNotification(first);
        assertEquals("default", posted.getChannelId());
        assertEquals("v", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("k"));
        assertNotNull(notificationManager.getNotificationChannel("default"));
    }

    @Test
    public void badInputIsRefusedWithItsCode() {
        // Refused input returns a negative code instead of an id: a zero third argument gives -1,
        // a negative fourth argument gives -2 and a null message gives -4.
        assertEquals(-1, PushNotification.setLocalNotification("T", "M", 0, 1, "", "", "", "", "", "", app()));
        assertEquals(-2, PushNotification.setLocalNotification("T", "M", 5, -1, "", "", "", "", "", "", app()));
        assertEquals(-4, PushNotification.setLocalNotification("T", null, 5, 1, "", "", "", "", "", "", app()));
    }

    @Test
    public void cancelledNotificationsAreNeverPosted() throws Exception {
        int one = PushNotification.setLocalNotification("T", "One", 30, 1, "", "", "", "", "", "", app());
        int two = PushNotification.setLocalNotification("T", "Two", 30, 2, "", "", "", "", "", "", app());
        UUID workOne = workOf(one);
        UUID workTwo = workOf(two);

        // Cancelling one id returns true and cancels only that id's work.
        assertTrue(PushNotification.cancelLocalNotification(app(), one));
        assertEquals(WorkInfo.State.CANCELLED, stateOf(workOne));
        assertEquals(WorkInfo.State.ENQUEUED, stateOf(workTwo));

        // Cancels the remaining work. Neither delay ever passed, so nothing was ever posted.
        PushNotification.cancelAllLocalNotifications(app());
        assertEquals(WorkInfo.State.CANCELLED, stateOf(workTwo));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void inForegroundOnlyTheGameSettingLetsTheNotificationThrough() throws Exception {
        // In the foreground the worker still succeeds but posts nothing, so suppression does not
        // show up as a failed work item.
        PushTestSupport.setForeground(true);
        int blocked = PushNotification.setLocalNotification("T", "Blocked", 10, 1, "", "", "", "", "", "", app());
        delayPasses(workOf(blocked));
        assertEquals(WorkInfo.State.SUCCEEDED, stateOf(workOf(blocked)));
        assertNull(shadowOf(notificationManager).getNotification(blocked));

        // Setting "AllowForegroundLocalPush" to "true" lets the notification through while still
        // in the foreground.
        PushTestSupport.setGameSetting("AllowForegroundLocalPush", "true");
        int allowed = PushNotification.setLocalNotification("T", "Allowed", 10, 1, "", "", "", "", "", "", app());
        delayPasses(workOf(allowed));
        assertNotNull(shadowOf(notificationManager).getNotification(allowed));
    }
}
