package com.zalvovan.sololv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Locale;

/**
 * Keeps patch download alive in background and shows progress notifications.
 * <p>
 * Calling {@link #start(Context, String, String[], int)} sets the current download state and starts the service as a
 * {@code dataSync} foreground service with a progress notification. Calling {@link #updateProgress(int)} updates only
 * the progress value (0 to 100). Calling {@link #setState(int)} updates only the state. Use {@link #getNetworkType()}
 * to tell Wi-Fi and cellular connections apart. Calling {@link #showResult(int)} posts a separate result notification
 * with the state text and stops the service. Calling {@link #stop()} stops the service and {@link #clearResult()}
 * removes the result notification.
 * <p>
 * Notification text comes from a per-state string array supplied via {@link #start} (index = state constant). A
 * non-empty entry for a state takes precedence — its {@code {0}} token, if present, is replaced with the current
 * percentage. A null/empty entry (or no array) falls back to the built-in texts or, for the progress state, to the
 * {@code patch_download_notification_text} string resource. The channel name falls back to
 * {@code patch_download_channel_name} and the small icon to the {@code push_icon} drawable. The notification title is
 * the application label.
 * <p>
 * When the system reports that the {@code dataSync} time limit is reached, a {@link #STATE_PAUSED} result is posted
 * (unless the task was removed) and the service stops.
 */
public class SLPatchDownloadService extends Service {

    private static final String CHANNEL_ID = "sl_patch_download";

    /**
     * The two IDs must differ so a result notification can outlive the progress notification that
     * onDestroy cancels.
     */
    private static final int NOTIFICATION_ID = 23553;
    private static final int RESULT_NOTIFICATION_ID = 23554;

    // Resource names and fallback texts used when no per-state text is supplied.
    private static final String RES_NOTIFICATION_TEXT = "patch_download_notification_text";
    private static final String RES_CHANNEL_NAME = "patch_download_channel_name";
    private static final String RES_SMALL_ICON = "push_icon";
    private static final String DEFAULT_CHANNEL_NAME = "Download";
    private static final String DEFAULT_PROGRESS_TEXT = "Downloading game data... %1$d%%";
    /**
     * Indexed by the STATE_* constants. Entry 0 is never shown, because the progress text comes
     * from the string resource or DEFAULT_PROGRESS_TEXT. The array length bounds the valid states
     * in resolveStateText.
     */
    private static final String[] DEFAULT_STATE_TEXTS = {
        "",
        "Waiting for approval to use mobile data. Tap to confirm.",
        "Waiting for network connection.",
        "Download paused. It will resume when you open the game.",
        "Download failed. Tap to try again.",
        "Download complete. Tap to start the game."
    };

    /**
     * These values are indices into DEFAULT_STATE_TEXTS and the caller's text array, so they must
     * stay contiguous from 0.
     */
    public static final int STATE_PROGRESS = 0;
    public static final int STATE_WAIT_CELLULAR = 1;
    public static final int STATE_WAIT_NETWORK = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_COMPLETE = 5;

    // Network type values returned by {@link #getNetworkType()}.
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_CELLULAR = 2;
    public static final int NETWORK_UNKNOWN = -1;

    private static final String TAG = "SLPatchDownloadService";

    /**
     * 6 h = 21,600,000 ms. The lock releases itself even if onDestroy never runs.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 6 * 60 * 60 * 1000L;

    private static final String WAKE_LOCK_TAG = "sololv:patchDownload";

    /**
     * Guards sRunning, sStartPending, sStopPending, sPercent and sState. The volatile fields are
     * written without it.
     */
    private static final Object sLock = new Object();
    private static volatile Context sAppContext = null;
    private static boolean sRunning = false;
    // Set while startForegroundService has been issued but onStartCommand has not yet run.
    private static boolean sStartPending = false;
    // A stop() requested while sStartPending; carried out once onStartCommand runs.
    private static boolean sStopPending = false;
    private static int sPercent = 0;
    private static int sState = STATE_PROGRESS;
    private static volatile boolean sTaskRemoved = false;
    private static volatile String sChannelName = null;
    private static volatile String[] sStateTexts = new String[DEFAULT_STATE_TEXTS.length];

    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Publishes the texts and state before the service starts, so the first notification built in
     * onStartCommand already uses them. Any earlier result notification is removed.
     */
    public static void start(Context context, String channelName, String[] stateTexts, int state) {
        Context appContext = context.getApplicationContext();
        sAppContext = appContext;
        sChannelName = channelName;
        // A null array becomes an all-null one, so every state falls back to the built-in or
        // resource text.
        sStateTexts = (stateTexts != null) ? stateTexts : new String[DEFAULT_STATE_TEXTS.length];
        sTaskRemoved = false;
        cancelNotification(appContext, RESULT_NOTIFICATION_ID);
        synchronized (sLock) {
            sState = state;
            sStopPending = false;
            // Marked pending before startForegroundService, so a stop() issued before
            // onStartCommand is deferred rather than stopping a service that has not yet called
            // startForeground.
            sStartPending = true;
        }
        try {
            appContext.startForegroundService(new Intent(appContext, SLPatchDownloadService.class));
        } catch (RuntimeException e) {
            synchronized (sLock) {
                // Clearing the flag on failure keeps a later stop() from being deferred forever.
                // The exception is still rethrown to the caller.
                sStartPending = false;
            }
            throw e;
        }
    }

    /**
     * Sets the progress percentage, clamped to 0 to 100.
     */
    public static void updateProgress(int percent) {
        synchronized (sLock) {
            sPercent = clampPercent(percent);
            // Before onStartCommand sets sRunning, nothing is posted, but the value is kept and
            // used by the first notification.
            notifyServiceLocked();
        }
    }

    public static void setState(int state) {
        synchronized (sLock) {
            sState = state;
            notifyServiceLocked();
        }
    }

    /**
     * Re-posts the current service notification.
     */
    public static void onAppBackground() {
        synchronized (sLock) {
            notifyServiceLocked();
        }
    }

    public static void showResult(int state) {
        Context appContext = sAppContext;
        // After the task is removed, neither the result is posted nor stop() called here.
        if (appContext == null || sTaskRemoved) {
            return;
        }
        postResultNotification(appContext, state);
        stop();
    }

    public static void clearResult(Context context) {
        sAppContext = context.getApplicationContext();
        clearResult();
    }

    public static void clearResult() {
        Context appContext = sAppContext;
        if (appContext == null) {
            return;
        }
        cancelNotification(appContext, RESULT_NOTIFICATION_ID);
    }

    /**
     * Reports the current connection type so the caller can decide how to treat a download (for example,
     * prompting for confirmation only when on cellular).
     * <p>
     * Distinguishes only Wi-Fi versus cellular when an available network is present: a VPN, Bluetooth, Ethernet, or
     * other transport is reported as Wi-Fi rather than the {@link #NETWORK_UNKNOWN} code, which is reserved for this
     * service being unavailable or the query failing entirely.
     *
     * @return one of {@link #NETWORK_NONE}, {@link #NETWORK_WIFI}, {@link #NETWORK_CELLULAR}, or
     * {@link #NETWORK_UNKNOWN}.
     */
    public static int getNetworkType() {
        Context appContext = sAppContext;
        if (appContext == null) {
            return NETWORK_UNKNOWN;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return NETWORK_UNKNOWN;
            }
            // No active network, or one without the INTERNET capability, counts as NETWORK_NONE
            // rather than unknown.
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return NETWORK_NONE;
            }
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return NETWORK_NONE;
            }
            // Cellular is named explicitly. Every other transport (Wi-Fi, Ethernet, Bluetooth, VPN,
            // or an unrecognised one) is folded into NETWORK_WIFI, so an available but non-cellular
            // network is never reported as NETWORK_UNKNOWN -- leaving NETWORK_UNKNOWN unambiguous
            // for "this service is unavailable / the query failed".
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ? NETWORK_CELLULAR
                : NETWORK_WIFI;
        } catch (RuntimeException e) {
            Log.w(TAG, "getNetworkType failed", e);
            return NETWORK_UNKNOWN;
        }
    }

    /**
     * Returns whether the patch download service has started in the foreground and not yet been destroyed.
     */
    public static boolean isRunning() {
        synchronized (sLock) {
            return sRunning;
        }
    }

    /**
     * Does nothing until start or clearResult(Context) has stored an application context.
     */
    public static void stop() {
        Context appContext = sAppContext;
        if (appContext == null) {
            return;
        }
        synchronized (sLock) {
            if (sStartPending) {
                // onStartCommand has not run yet; defer the stop until it does.
                sStopPending = true;
                return;
            }
        }
        // Called outside sLock, after the pending check has released it.
        appContext.stopService(new Intent(appContext, SLPatchDownloadService.class));
    }

    /**
     * Reposting goes through notifyServiceLocked, so a dismissal after the service stopped posts
     * nothing.
     */
    public static class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (sLock) {
                // The progress notification was dismissed; post it again while the service is running.
                notifyServiceLocked();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final boolean stopRequested;
        try {
            ensureChannel(this);
            final Notification notification;
            // State and percent are read together under the lock so the notification shows a
            // consistent pair.
            synchronized (sLock) {
                notification = buildServiceNotification(this, sState, sPercent);
            }
            // Declare the dataSync foreground service type where the platform supports it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            // The wake lock is taken only after foreground promotion succeeded.
            acquireWakeLock();
            // sRunning turns true only here, so progress updates are not posted before the
            // foreground notification exists. Reading and clearing sStopPending in the same block
            // means a concurrent stop() is either seen here or goes straight to stopService.
            synchronized (sLock) {
                sRunning = true;
                sStartPending = false;
                stopRequested = sStopPending;
                sStopPending = false;
            }
        } catch (Exception e) {
            // Foreground promotion can fail; reset the state and stop the service instead of crashing.
            Log.w(TAG, "startForeground failed", e);
            synchronized (sLock) {
                sRunning = false;
                sStartPending = false;
                sStopPending = false;
            }
            stopSelf();
            // START_NOT_STICKY: the system does not recreate the service after killing it. A new
            // start() call is needed.
            return START_NOT_STICKY;
        }
        // A stop deferred during startup is honoured only now, after startForeground has been
        // called.
        if (stopRequested) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Android enforces a limited duration for a dataSync foreground service. Reaching
        // the limit means patching could not finish now; present a resumable result and stop.
        Log.w(TAG, "dataSync time limit reached");
        // As in showResult, no result is posted once the task has been removed.
        if (!sTaskRemoved) {
            postResultNotification(this, STATE_PAUSED);
        }
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // The player swiped the app away. Record the removal so later results are not posted,
        // and stop the service.
        sTaskRemoved = true;
        stopSelf();
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Resetting every flag lets a later start() begin from a clean state. The notification is
        // also cancelled explicitly, besides being removed by stopForeground.
        synchronized (sLock) {
            sRunning = false;
            sStartPending = false;
            sStopPending = false;
            releaseWakeLock();
            stopForeground(STOP_FOREGROUND_REMOVE);
            cancelNotification(this, NOTIFICATION_ID);
        }
        super.onDestroy();
    }

    private void acquireWakeLock() {
        // Repeated onStartCommand calls reuse a held lock instead of creating another.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) {
            return;
        }
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        // Not reference-counted, so the single release in releaseWakeLock frees it regardless of
        // how often it was acquired.
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
    }

    private void releaseWakeLock() {
        if (mWakeLock == null) {
            return;
        }
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = null;
    }

    /**
     * The caller must hold sLock. This is a no-op unless the service is running.
     */
    private static void notifyServiceLocked() {
        Context appContext = sAppContext;
        if (!sRunning || appContext == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        nm.notify(NOTIFICATION_ID, buildServiceNotification(appContext, sState, sPercent));
    }

    /**
     * Uses its own ID and is auto-cancelling. A custom text's {0} token is replaced with 0, since
     * no progress applies.
     */
    private static void postResultNotification(Context context, int state) {
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        ensureChannel(context);
        nm.notify(
            RESULT_NOTIFICATION_ID,
            createBuilder(context, resolveStateText(context, state, 0))
                .setAutoCancel(true)
                .setShowWhen(true)
                .build());
    }

    private static void cancelNotification(Context context, int notificationId) {
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        nm.cancel(notificationId);
    }

    /**
     * Called before every post. Creating a channel with an existing ID is allowed and refreshes
     * its name from resolveChannelName.
     */
    private static void ensureChannel(Context context) {
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // LOW importance channel: no sound for progress updates.
        NotificationChannel channel =
            new NotificationChannel(CHANNEL_ID, resolveChannelName(context), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    private static Notification buildServiceNotification(
        Context context, int state, int percent) {
        // The delete intent brings the dismissed ongoing notification back through
        // DismissReceiver. setOnlyAlertOnce keeps repeated progress updates silent.
        Notification.Builder builder = createBuilder(context, resolveStateText(context, state, percent))
            .setProgress(100, percent, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent(context, DismissReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Show the foreground notification immediately instead of after the platform's deferral.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    private static Notification.Builder createBuilder(Context context, String message) {
        Notification.Builder builder =
            new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(resolveSmallIcon(context))
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // With no launcher activity, the notification has no tap action.
        PendingIntent pendingIntent = buildContentIntent(context);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        return builder;
    }

    private static PendingIntent buildContentIntent(Context context) {
        Intent launchIntent =
            context
                .getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return null;
        }
        return PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int resolveSmallIcon(Context context) {
        // getIdentifier returns 0 when no push_icon drawable exists, so the application icon is
        // used instead.
        int icon =
            context.getResources().getIdentifier(RES_SMALL_ICON, "drawable", context.getPackageName());
        if (icon != 0) {
            return icon;
        }
        return context.getApplicationInfo().icon;
    }

    private static String resolveString(Context context, String name, String defaultValue) {
        int resourceId =
            context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (resourceId != 0) {
            return context.getString(resourceId);
        }
        return defaultValue;
    }

    private static String resolveChannelName(Context context) {
        String override = sChannelName;
        if (override != null && !override.isEmpty()) {
            return override;
        }
        return resolveString(context, RES_CHANNEL_NAME, DEFAULT_CHANNEL_NAME);
    }

    /**
     * An out-of-range state is shown as progress. For example, the text "Downloading {0}%" with
     * percent 42 gives "Downloading 42%". A caller array shorter than the state count falls back
     * for the missing states.
     */
    private static String resolveStateText(Context context, int state, int percent) {
        if (state < 0 || state >= DEFAULT_STATE_TEXTS.length) {
            state = STATE_PROGRESS;
        }
        String[] stateTexts = sStateTexts;
        String stateText = state < stateTexts.length ? stateTexts[state] : null;
        if (stateText != null && !stateText.isEmpty()) {
            return stateText.replace("{0}", Integer.toString(percent));
        }
        if (state != STATE_PROGRESS) {
            return DEFAULT_STATE_TEXTS[state];
        }
        int resourceId =
            context
                .getResources()
                .getIdentifier(RES_NOTIFICATION_TEXT, "string", context.getPackageName());
        if (resourceId != 0) {
            // The resource is treated as a format string with percent as its only argument.
            return context.getString(resourceId, percent);
        }
        // For percent 42 this gives "Downloading game data... 42%".
        return String.format(Locale.getDefault(), DEFAULT_PROGRESS_TEXT, percent);
    }

    /**
     * For example, -5 becomes 0 and 150 becomes 100.
     */
    private static int clampPercent(int percent) {
        if (percent < 0) {
            return 0;
        }
        return Math.min(percent, 100);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
