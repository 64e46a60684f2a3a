/*
 * Collects device, app and display facts from Android system APIs: build constants, the secure
 * ANDROID_ID setting, package and installer info, locale, carrier name and display metrics. Most
 * methods are independent synchronous lookups. Only refreshAdid is asynchronous: it starts a
 * background HandlerThread that runs until the handler's callback quits it. Package lookups that
 * fail return an empty string rather than throwing, while methods without a null check expect a
 * non-null Context or Activity.
 */
package com.zalvovan.core.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DeviceInfo {

    public interface AdvertisingIdCallback {
        void onReceived(String adid);
    }

    private final String tag               = "DeviceInfo";
    private final String googleAdvertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private final String getAdvertisingIdThreadName         = "getAdvertisingIdThread";

    public final String getTag()
    {
        return tag;
    }

    /**
     * Returns "" for a null context or when the package lookup throws NameNotFoundException.
     * Otherwise it returns versionName from the app's own PackageInfo, read with flags 0 because
     * no extra package details are needed.
     */
    public final String getApplicationVersion(final Context context) {
        String version = "";

        if (context == null) {
            return version;
        }

        try {
            final Context applicationContext = context.getApplicationContext();
            final PackageInfo info           = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);

            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public final String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public final String getDeviceModel() {
        return Build.MODEL;
    }

    public final String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the per-device ANDROID_ID secure setting; getUdid returns the same value through an
     * identical call.
     */
    public final String getDeviceKey(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public final String getDeviceLanguageCode(final Context context) {
        final Context applicationContext = context.getApplicationContext();

        // Uses the locale of the application's current configuration, so a device set to US
        // English yields a BCP 47 tag such as "en-US".
        return applicationContext.getResources().getConfiguration().locale.toLanguageTag();
    }

    /**
     * Delivers an advertising ID asynchronously when the identifier client class is loadable.
     * Otherwise it reports "" synchronously on the calling thread. The callback may be null, and
     * the limited flag the handler passes is dropped.
     */
    public final void refreshAdid(final Context context, final AdvertisingIdCallback callback) {
        if (containsClass(googleAdvertisingIdClientClassName)) {
            // A dedicated background-priority thread supplies the looper the handler runs on,
            // keeping the lookup off the caller's thread.
            final HandlerThread thread = new HandlerThread(getAdvertisingIdThreadName, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            final Looper looper = thread.getLooper();
            new AdvertisingIdHandler(looper, context, new AdvertisingIdHandler.AdvertisingIdCallback() {
                @Override
                public void onReceived(String adid, boolean bLimited) {
                    if (callback != null) {
                        callback.onReceived(adid);
                    }

                    // Quitting after the callback runs ends the looper thread once its single
                    // result is in; without this, each call would leave a thread running.
                    thread.quit();
                }
            }).sendEmptyMessage(0);
        } else if (callback != null) {
            callback.onReceived("");
        }
    }

    public final String getUdid(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Substitutes "UNKNOWN" when TelephonyManager reports a null or empty operator name.
     */
    public final String getNetworkCarrierName(final Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperatorName = telephonyManager.getNetworkOperatorName();

        if (networkOperatorName == null || networkOperatorName.isEmpty()) {
            networkOperatorName = "UNKNOWN";
        }

        return networkOperatorName;
    }

    private boolean containsClass(final String className) {
        try {
            Class.forName(className);
            return true;
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the pixel size as a small JSON object string; for example, a 1080 by 2400 display
     * gives {"x":1080, "y":2400}.
     */
    public String getScreenSize(final Activity activity) {
        final DisplayMetrics outMetrics = new DisplayMetrics();

        // From API 30 the activity's own display supplies real metrics; earlier versions read
        // getMetrics from the default display through WindowManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Display display = activity.getDisplay();
            // If getDisplay returns null, outMetrics keeps its zero fields and the result is
            // {"x":0, "y":0}.
            if (display != null) {
                display.getRealMetrics(outMetrics);
            }
        } else {
            final WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            final Display display             = windowManager.getDefaultDisplay();
            display.getMetrics(outMetrics);
        }

        final int width  = outMetrics.widthPixels;
        final int height = outMetrics.heightPixels;

        return "{\"x\":" + width + ", " + "\"y\":" + height + "}";
    }

    public float getScaleFactor(final Activity activity) {

        final DisplayMetrics outMetrics = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Display display = activity.getDisplay();
            if (display != null) {
                display.getRealMetrics(outMetrics);
            }
        } else {
            final WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            final Display display             = windowManager.getDefaultDisplay();
            display.getMetrics(outMetrics);
        }

        // density is the scale relative to a 160 dpi baseline, so a 320 dpi screen returns 2.0. It
        // stays 0 when the API 30+ display is null.
        final float density = outMetrics.density;

        return density;
    }

    public int getTargetSdkVersion(final Activity activity) {
        return activity.getApplicationContext().getApplicationInfo().targetSdkVersion;
    }

    /**
     * Uses the same installer lookup as Utility.getInstallingPackageName, but goes through the
     * activity's application context; a null activity returns "".
     */
    public String getInstallingPackageName(final Activity activity) {
        if (activity == null) {
            return "";
        }

        final Context applicationContext = activity.getApplicationContext();

        final PackageManager packageManager = applicationContext.getPackageManager();
        final String packageName            = applicationContext.getPackageName();

        String installingPackageName = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installingPackageName = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                installingPackageName = packageManager.getInstallerPackageName(packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {}

        // A missing-package exception and a null installer both collapse to "".
        return ((installingPackageName != null) ? installingPackageName : "");
    }
}
