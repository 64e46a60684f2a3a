package com.zalvovan.pushnotification.util;

import android.content.Context;

import java.lang.reflect.Method;

public class DLog {

    public static void d(String log) {
        d(log, null);
    }

    public static void d(String log, Context context) {
        invokeLog("d", log, context);
    }

    public static void i(String log) {
        i(log, null);
    }

    public static void i(String log, Context context) {
        invokeLog("i", log, context);
    }

    public static void e(String log) {
        e(log, null);
    }

    public static void e(String log, Context context) {
        invokeLog("e", log, context);
    }

    public static void v(String log) {
        v(log, null);
    }

    public static void v(String log, Context context) {
        invokeLog("v", log, context);
    }

    public static void w(String log) {
        w(log, null);
    }

    public static void w(String log, Context context) {
        invokeLog("w", log, context);
    }

    /**
     * Looks up BaseDLog by reflection on every call, so this module has no compile-time dependency
     * on it. methodName must name a static (String, Context) method there. If the class or method is
     * missing, or the call throws, the exception is swallowed and nothing is logged.
     */
    private static void invokeLog(String methodName, String log, Context context) {
        try {
            Class<?> clazz = Class.forName("com.zalvovan.util.BaseDLog");
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod(methodName, String.class, Context.class);
                method.invoke(null, log, context);
            }
        } catch (Exception ex) {
        }
    }
}
