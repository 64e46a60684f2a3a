/*
 * Tests PushNotification's settings calls in a Robolectric app with ShadowTargetSdkPackageManager
 * installed. The notification setting and the permission code follow the NotificationManager
 * shadow's enabled switch. A POST_NOTIFICATIONS request goes through PermissionRequestActivity and
 * reports back through a callback. openAppNotificationSettings opens the system settings page for
 * this app. A saved remote-setting JSON rebuilds the channels when updateCustomChannels runs.
 */
package com.zalvovan.pushnotification;

import static com.zalvovan.pushnotification.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.zalvovan.pushnotification.permission.PermissionRequestActivity;
import com.zalvovan.sololv.SLUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTargetSdkPackageManager.class)
public class NotificationSettingsTest {
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        PushTestSupport.resetChannelSettings();
    }

    @Test
    public void settingAndPermissionCodeFollowTheNotificationSwitch() {
        // With notifications enabled the setting is 2 and the permission code 0; disabled, they
        // become 1 and -1.
        assertEquals(2, PushNotification.getNotificationSetting(app()));
        assertEquals(0, PushNotification.getCurrentNotificationPermissionCode(app()));
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertEquals(1, PushNotification.getNotificationSetting(app()));
        assertEquals(-1, PushNotification.getCurrentNotificationPermissionCode(app()));
    }

    /**
     * Denies the permission first so that a request must really ask. It then checks that
     * PermissionRequestActivity was started, builds it from that intent, and simulates the user's
     * reply.
     */
    private int requestPermissionAnswering(boolean grant) {
        List<Integer> codes = new ArrayList<>();
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNotification.requestNotificationPermission(app(), codes::add);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());

        PermissionRequestActivity activity =
                Robolectric.buildActivity(PermissionRequestActivity.class, started).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        if (grant) {
            // The app's permission state is changed as well, so it agrees with the result array
            // the activity receives.
            shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        activity.onRequestPermissionsResult(9999, asked,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Idling delivers any answer posted to the main looper before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Each request must produce exactly one answer.
        assertEquals(1, codes.size());
        return codes.get(0);
    }

    @Test
    public void permissionRequestReportsTheUsersAnswer() {
        // Granted reports 0 and denied reports -1; the second round denies again first, undoing
        // the earlier grant.
        assertEquals(0, requestPermissionAnswering(true));
        assertEquals(-1, requestPermissionAnswering(false));
    }

    @Test
    public void openSettingsShowsThisAppsNotificationSettings() {
        PushNotification.openAppNotificationSettings(app());
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The intent targets this app through EXTRA_APP_PACKAGE.
        assertEquals("com.zalvovan.sololv", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void savedRemoteSettingsReplaceStaleAndDefaultChannels() {
        // The game's activity is running, as when its scripts call these.
        Robolectric.buildActivity(SLUnityPlayerActivity.class).create();
        // Records "old_event" as a previously created custom channel and creates it for real, so
        // the update has a stale channel to delete.
        app().getSharedPreferences("push_notification_shared", Context.MODE_PRIVATE).edit()
                .putStringSet("custom_channel_id_list", new HashSet<>(Collections.singleton("old_event"))).commit();
        notificationManager.createNotificationChannel(new NotificationChannel("old_event", "Old", NotificationManager.IMPORTANCE_LOW));
        // A "default" channel also exists beforehand, to check that the update removes it.
        notificationManager.createNotificationChannel(new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_HIGH));

        // channelList is a list of lists of channel entries, each with seq, id, name, description,
        // icon color and locale; updateCustomChannels applies the saved response.
        PushNotification.setRemoteSettingResponse("{\"errorCode\":0,\"resultData\":{\"gameCode\":\"G\",\"channelDefaultLocale\":\"en_US\","
                + "\"channelList\":[[{\"seq\":1,\"id\":\"event\",\"name\":\"Events\",\"description\":\"Event news\","
                + "\"notificationIconColor\":\"#FF0000\",\"locale\":\"en_US\"}]]}}");
        PushNotification.updateCustomChannels(app());

        // After the update, "event" carries the entry's name and description and "local_notice"
        // exists, while both the stale custom channel and "default" are gone.
        NotificationChannel event = notificationManager.getNotificationChannel("event");
        assertEquals("Events", event.getName().toString());
        assertEquals("Event news", event.getDescription());
        assertNotNull(notificationManager.getNotificationChannel("local_notice"));
        assertNull(notificationManager.getNotificationChannel("old_event"));
        assertNull(notificationManager.getNotificationChannel("default"));
    }
}
