/*
 * Runs the push code end to end under Robolectric: messages go to whichever service the manifest
 * registers for the FCM messaging event, shown notifications are read back from the shadow
 * NotificationManager, and each log upload is caught by a local LogServer whose URL is stored as
 * the game's LogURL setting. setUp puts every test in the background, with a fresh
 * channel-settings singleton and with game code, PID, log URL and nickname set, so a test changes
 * only the setting it checks. Tests that click or dismiss a delivered notification first take its
 * RECEIVED upload off the server, so the next upload they read is their own.
 */
package com.zalvovan.pushnotification;

import static com.zalvovan.pushnotification.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.network.NetworkManager;
import com.zalvovan.pushnotification.remote.RemoteNotificationManager;
import com.zalvovan.sololv.SLUnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
    /**
     * A new server per test, closed in tearDown, so uploads from one test never reach another.
     */
    private LogServer server;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        server = new LogServer();
        notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Resetting before the settings are written keeps an earlier test's channel settings from
        // carrying over.
        PushTestSupport.resetChannelSettings();
        PushTestSupport.setForeground(false);
        // Supplies I_GameCode, I_PID and I_LanguageCD; the drop tests blank or empty this value to
        // take the game code away.
        PushTestSupport.setGameSetting("CommonLogJson", "{\"I_GameCode\":\"game01\",\"I_PID\":\"pid7\",\"I_LanguageCD\":\"en_US\"}");
        PushTestSupport.setGameSetting("LogURL", server.url());
        // Replaces NMG_KEY_CHARACTER in characterMSG, which turns the message text into "Welcome
        // back Kai".
        PushTestSupport.setGameSetting("PushNickname", "Kai");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Delivers a message as FCM does: it starts the app's MESSAGING_EVENT service with the data as extras. */
    private static void deliver(String... keyValues) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        List<ResolveInfo> services = app().getPackageManager().queryIntentServices(event, 0);
        // Exactly one service must answer the event; none or several fail here instead of silently
        // picking one.
        assertEquals(1, services.size());
        // Arguments alternate key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            event.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // The service class is taken from the resolve result, so the test follows whatever the
        // manifest declares.
        Class<? extends Service> service = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
        Robolectric.buildService(service, event).create().startCommand(0, 1);
    }

    /**
     * The title is percent-encoded and is expected back as "Hello there"; content-data carries the
     * big title, the character message and the execute URL that the click test opens.
     */
    private static final String[] MESSAGE = {
        "title", "Hello%20there", "alert", "Daily+reward", "pushId", "77", "abTest", "2",
        "content-data", "{\"big-title\":\"Big title\",\"characterMSG\":\"Welcome back NMG_KEY_CHARACTER\","
            + "\"execute-data\":{\"url\":\"https://example.com/event\"}}"};

    /**
     * Each entry of the top-level I_LogDes array nests a second I_LogDes object holding eventType;
     * events come back in upload order.
     */
    private static List<String> events(JSONObject body) throws Exception {
        JSONArray entries = body.getJSONArray("I_LogDes");
        List<String> events = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            events.add(entries.getJSONObject(i).getJSONObject("I_LogDes").getString("eventType"));
        }
        return events;
    }

    /**
     * Skips group summaries and returns the first other notification, or null when none is shown.
     */
    private Notification onlyNotification() {
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void tokenIsDeliveredOnTheMainThreadAndAParallelRequestIsRefused() throws Exception {
        // Room for two answers: the token itself and the refusal of a parallel request.
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);
        PushNotification.requestRemotePushToken(app(), token -> {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            answers.add(token);
        });
        String answer = null;
        // Up to 500 rounds of 10 ms, about five seconds; each round idles the main looper so a
        // callback posted there can run.
        for (int i = 0; i < 500 && answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            answer = answers.poll(10, TimeUnit.MILLISECONDS);
        }
        JSONObject json = new JSONObject(answer);
        assertEquals(0, json.getInt("code"));
        assertEquals("success", json.getString("message"));
        assertEquals(2, json.getInt("granted"));
        assertFalse(json.getString("token").isEmpty());

        // The second request is made while the first is still pending, so the first answer polled
        // must be the refusal with code -1; the final idle lets the pending request's answer run
        // on the main looper.
        RemoteNotificationManager.getInstance().requestRemotePushToken(answers::add);
        RemoteNotificationManager.getInstance().requestRemotePushToken(answers::add);
        assertEquals(-1, new JSONObject(answers.poll(1, TimeUnit.SECONDS)).getInt("code"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backgroundMessageIsShownAndLogged() throws Exception {
        deliver(MESSAGE);
        Notification shown = onlyNotification();
        assertEquals("Hello there", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Welcome back Kai", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Big title", shown.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());

        JSONObject body = server.next(5000);
        assertEquals(Arrays.asList("RECEIVED"), events(body));
        JSONObject entry = body.getJSONArray("I_LogDes").getJSONObject(0);
        // pushId becomes instanceId, and the string abTest "2" arrives as the integer value 2.
        assertEquals("77", entry.getJSONObject("I_LogDes").getString("instanceId"));
        assertEquals(2, entry.getJSONObject("I_LogDes").getInt("value"));
        // I_PID is copied into the upload body from CommonLogJson.
        assertEquals("pid7", body.getString("I_PID"));
    }

    @Test
    public void foregroundMessageFollowsTheGameSetting() throws Exception {
        PushTestSupport.setForeground(true);
        deliver(MESSAGE);
        // In the foreground nothing is shown by default, yet two uploads go out, RECEIVED and
        // RECEIVED_RUN, in either order, hence the sort.
        assertNull(onlyNotification());
        List<String> logged = new ArrayList<>(events(server.next(5000)));
        logged.addAll(events(server.next(5000)));
        logged.sort(null);
        assertEquals(Arrays.asList("RECEIVED", "RECEIVED_RUN"), logged);

        // With this setting true, a foreground message is shown as well.
        PushTestSupport.setGameSetting("AllowForegroundNoticePush", "true");
        deliver(MESSAGE);
        assertNotNull(onlyNotification());
    }

    @Test
    public void messageWithoutGameCodeIsDropped() throws Exception {
        PushTestSupport.setGameSetting("CommonLogJson", "");
        deliver(MESSAGE);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        // Nothing is shown and no upload arrives within 500 ms.
        assertNull(server.next(500));
    }

    private void assertClickLoggedAndUrlOpened() throws Exception {
        // The click is handled through the main looper, so it must be idled before the upload can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject body = server.next(5000);
        assertEquals(Arrays.asList("CLICK"), events(body));
        assertEquals("77", body.getJSONArray("I_LogDes").getJSONObject(0).getJSONObject("I_LogDes").getString("instanceId"));
        // Exactly one CLICK upload; a second within 500 ms would mean the click was logged twice.
        assertNull(server.next(500));
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/event", opened.getDataString());
    }

    /** The app registers the click receiver itself: for a click that starts it and for one that reaches it running. */
    @Test
    public void clickLogsAndOpensTheExecuteUrl() throws Exception {
        deliver(MESSAGE);
        server.next(5000);
        // The intent the notification's content PendingIntent would send when tapped.
        Intent click = shadowOf(onlyNotification().contentIntent).getSavedIntent();

        // A click that starts the activity arrives as its launch intent.
        ActivityController<SLUnityPlayerActivity> running = Robolectric.buildActivity(SLUnityPlayerActivity.class, click).create();
        assertClickLoggedAndUrlOpened();

        Robolectric.buildActivity(SLUnityPlayerActivity.class).create();
        // The same click reaching the already-created activity arrives through onNewIntent.
        running.newIntent(click);
        assertClickLoggedAndUrlOpened();
    }

    @Test
    public void dismissIsLogged() throws Exception {
        deliver(MESSAGE);
        server.next(5000);
        // Sends the delete intent as the system does when the notification is swiped away.
        onlyNotification().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject body = server.next(5000);
        assertEquals(Arrays.asList("DISMISS"), events(body));
        // GameCode is filled from CommonLogJson's I_GameCode.
        assertEquals("game01", body.getJSONArray("I_LogDes").getJSONObject(0).getJSONObject("I_LogDes").getString("GameCode"));
    }

    @Test
    public void logsGoOutOnlyWithUrlAndGameCode() throws Exception {
        Robolectric.buildActivity(SLUnityPlayerActivity.class).create();
        shadowOf(notificationManager).setNotificationsEnabled(false);
        // An empty game-code argument is filled from CommonLogJson, as GameCode "game01" in the
        // second entry shows.
        new PushLogSender().sendLog(new ArrayList<>(Arrays.asList("RECEIVED", "PUSH_OFF")), "", "5", "");
        JSONObject body = server.next(5000);
        assertEquals(Arrays.asList("RECEIVED", "PUSH_OFF"), events(body));
        assertEquals("game01", body.getJSONArray("I_LogDes").getJSONObject(1).getJSONObject("I_LogDes").getString("GameCode"));

        // With LogURL empty, and then with CommonLogJson lacking I_GameCode, neither upload may
        // reach the server.
        PushTestSupport.setGameSetting("LogURL", "");
        new PushLogSender().sendLog(new ArrayList<>(Arrays.asList("CLICK")), "game01", "5", "");
        PushTestSupport.setGameSetting("LogURL", server.url());
        PushTestSupport.setGameSetting("CommonLogJson", "{}");
        new PushLogSender().sendLog(new ArrayList<>(Arrays.asList("CLICK")), "game01", "5", "");
        assertNull(server.next(500));
    }

    @Test
    public void uploadFailuresReachTheListener() throws Exception {
        int closedPort;
        // Binding to port 0 and closing at once yields a local port that refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(3);
        // An ftp URL and a refused http connection must each report false; both results are false,
        // so their order doesn't matter.
        NetworkManager.getInstance().gzipLogUpload("ftp://127.0.0.1/log", new byte[] {1}, results::add);
        NetworkManager.getInstance().gzipLogUpload("http://127.0.0.1:" + closedPort + "/log", new byte[] {1}, results::add);
        assertEquals(Boolean.FALSE, results.poll(5, TimeUnit.SECONDS));
        assertEquals(Boolean.FALSE, results.poll(15, TimeUnit.SECONDS));
    }
}
