/*
 * Drives SLPatchDownloadService through its static calls the way the scripts do, and reads the
 * progress and result notifications back by their ids. Robolectric records a startService call
 * without running the service, so the start helper builds the service from the recorded intent and
 * runs create and startCommand itself. The service keeps static state across tests, so each test
 * destroys its service, and one test clears sAppContext by reflection to reach the no-context
 * branch of getNetworkType.
 */
package com.zalvovan.sololv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SLPatchDownloadServiceTest {
    /**
     * Ids the service is expected to post under: the progress notification while it runs, and the
     * separate result notification.
     */
    private static final int PROGRESS_ID = 23553;
    private static final int RESULT_ID = 23554;

    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts as the scripts do, then lets Android run the service it was asked to start. */
    private ServiceController<SLPatchDownloadService> start(String[] texts) {
        SLPatchDownloadService.start(app, "Patches", texts, SLPatchDownloadService.STATE_PROGRESS);
        // The recorded intent must name the service class before it is built.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SLPatchDownloadService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(SLPatchDownloadService.class, started).create().startCommand(0, 1);
    }

    private String progressText() {
        // Throws NullPointerException when no progress notification is posted.
        return shadowOf(notificationManager).getNotification(PROGRESS_ID).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void progressNotificationFollowsProgressAndState() {
        ServiceController<SLPatchDownloadService> service = start(null);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(PROGRESS_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        // Before any progress the default text shows 0%.
        assertEquals("Downloading game data… 0%", foreground.extras.getString(Notification.EXTRA_TEXT));
        // The channel's name is the title passed to start.
        assertEquals("Patches", notificationManager.getNotificationChannel("sl_patch_download").getName().toString());
        assertTrue(SLPatchDownloadService.isRunning());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().getForegroundServiceType());

        // Percentages are clamped: 150 shows 100% and -5 shows 0%.
        SLPatchDownloadService.updateProgress(150);
        assertEquals("Downloading game data… 100%", progressText());
        SLPatchDownloadService.updateProgress(-5);
        assertEquals("Downloading game data… 0%", progressText());
        SLPatchDownloadService.setState(SLPatchDownloadService.STATE_WAIT_NETWORK);
        assertEquals("Waiting for network connection.", progressText());
        service.destroy();
        assertFalse(SLPatchDownloadService.isRunning());
    }

    @Test
    public void callerTextsTakeThePercentAndShortArraysFallBack() {
        // "{0}" in the caller's text takes the percent, so 42 gives "Patching 42%"; the failed
        // state has no caller text in this one-element array and falls back to the default.
        ServiceController<SLPatchDownloadService> service = start(new String[] {"Patching {0}%"});
        SLPatchDownloadService.updateProgress(42);
        assertEquals("Patching 42%", progressText());
        SLPatchDownloadService.setState(SLPatchDownloadService.STATE_FAILED);
        assertEquals("Download failed. Tap to try again.", progressText());
        service.destroy();
    }

    @Test
    public void resultIsPostedStopsTheServiceAndCanBeCleared() {
        ServiceController<SLPatchDownloadService> service = start(null);
        // Posts an auto-cancel result notification and stops the service; the progress
        // notification is gone after destroy.
        SLPatchDownloadService.showResult(SLPatchDownloadService.STATE_COMPLETE);
        Notification result = shadowOf(notificationManager).getNotification(RESULT_ID);
        assertEquals("Download complete. Tap to start the game.", result.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((result.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(SLPatchDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(shadowOf(notificationManager).getNotification(PROGRESS_ID));

        // clearResult takes away the result notification.
        SLPatchDownloadService.clearResult(app);
        assertNull(shadowOf(notificationManager).getNotification(RESULT_ID));
    }

    @Test
    public void aStopBeforeTheServiceRunsIsCarriedOutAfterwards() {
        SLPatchDownloadService.start(app, null, null, SLPatchDownloadService.STATE_PROGRESS);
        // The service doesn't exist yet, so no stop is recorded; the request is kept and the
        // service stops itself once it starts.
        SLPatchDownloadService.stop();
        assertNull(shadowOf(app).getNextStoppedService());
        ServiceController<SLPatchDownloadService> service =
            Robolectric.buildService(SLPatchDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void dismissRepostsTimeoutPausesAndTaskRemovalPostsNoResult() {
        ServiceController<SLPatchDownloadService> service = start(null);
        // Cancelling stands in for the user dismissing the notification; DismissReceiver then
        // posts the progress notification again.
        notificationManager.cancel(PROGRESS_ID);
        new SLPatchDownloadService.DismissReceiver().onReceive(app, new Intent());
        assertNotNull(shadowOf(notificationManager).getNotification(PROGRESS_ID));

        // The system's foreground-service timeout posts the paused result and makes the service
        // stop itself.
        service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertEquals("Download paused. It will resume when you open the game.",
            shadowOf(notificationManager).getNotification(RESULT_ID).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        service = start(null);
        // After the task is removed, a complete result is no longer posted.
        service.get().onTaskRemoved(new Intent());
        SLPatchDownloadService.showResult(SLPatchDownloadService.STATE_COMPLETE);
        assertNull(shadowOf(notificationManager).getNotification(RESULT_ID));
        service.destroy();
    }

    @Test
    public void networkTypeFromTheActiveNetwork() throws Exception {
        Field context = SLPatchDownloadService.class.getDeclaredField("sAppContext");
        context.setAccessible(true);
        // With sAppContext null there is no context to query, so the type is unknown.
        context.set(null, null);
        assertEquals(SLPatchDownloadService.NETWORK_UNKNOWN, SLPatchDownloadService.getNetworkType());

        // Called with the app here, and the lookups below expect real answers again after
        // sAppContext was cleared.
        SLPatchDownloadService.clearResult(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each case pairs a transport type set on the active network with the constant expected
        // back.
        int[][] cases = {
            {NetworkCapabilities.TRANSPORT_WIFI, SLPatchDownloadService.NETWORK_WIFI},
            {NetworkCapabilities.TRANSPORT_CELLULAR, SLPatchDownloadService.NETWORK_CELLULAR}};
        for (int[] network : cases) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(network[0]);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
            assertEquals(network[1], SLPatchDownloadService.getNetworkType());
        }
        // No default network and no active network info give NETWORK_NONE.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(SLPatchDownloadService.NETWORK_NONE, SLPatchDownloadService.getNetworkType());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
