package com.zalvovan.pushnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.zalvovan.pushnotification.notification.NotificationCustomSettings;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

/** Helpers shared by the push tests: the app's foreground state, the game's settings, fresh singletons. */
final class PushTestSupport {
    private PushTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = android.os.Process.myPid();
        info.processName = app().getPackageName();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    /** Writes a setting as the game's scripts do, into cpp_native_shared. */
    static void setGameSetting(String key, String value) {
        app().getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The channel settings singleton lives as long as the process: each test starts a new one. */
    static void resetChannelSettings() throws Exception {
        Field instance = NotificationCustomSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
