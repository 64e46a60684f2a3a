package com.zalvovan.google.agesignals.internal;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Best-effort bridge to {@code com.zalvovan.util.BaseDLog.d}, resolved reflectively; any failure to
 * resolve or invoke it is swallowed so logging can never break verification.
 */
final class GoogleAgeSignalsDLog {

    private static final String TARGET_CLASS = "com.zalvovan.util.BaseDLog";

    static void d(String message) {
        invoke("d", message);
    }

    /**
     * Resolves the class and a static method taking (String, Context) on every call, with no
     * caching, and passes a null Context. A missing class, a different signature or an exception
     * from the target drops the message silently.
     */
    private static void invoke(String methodName, String message) {
        try {
            Class<?> clazz = Class.forName(TARGET_CLASS);
            Method m = clazz.getDeclaredMethod(methodName, String.class, Context.class);
            m.invoke(null, message, null);
        } catch (Throwable ignored) {
            // best-effort bridge
        }
    }

    private GoogleAgeSignalsDLog() {
    }
}
