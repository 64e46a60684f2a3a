/*
 * Static helpers that format an epoch-millisecond time with a pattern and locale (optionally in
 * UTC), build a 32-character uppercase UUID string, substitute a default for a null string, and
 * read the app's display label.
 */
package com.zalvovan.pushnotification.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {
    public static final String FORMAT_TIME_YYYY_MM_DD_HH_MM_SS_SSS = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Both boxed arguments are unboxed, so a null time or isUTC throws NullPointerException;
     * without UTC the device's default time zone applies.
     */
    public static String convertTime(Long time, String format, Locale locale, Boolean isUTC) {
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, locale);
        if (isUTC) {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return simpleDateFormat.format(date);
    }

    public static String getRandomUUID() {
        String uuid = UUID.randomUUID().toString();
        // The 36-character UUID string loses its four hyphens, leaving 32 characters.
        uuid = uuid.replace("-", "");
        uuid = uuid.toUpperCase(Locale.ENGLISH);
        return uuid;
    }

    public static String optString(String str) {
        if (str != null) {
            return str;
        }

        return "";
    }

    public static String optString(String str, String defaultValue) {
        if (str != null) {
            return str;
        }

        return defaultValue;
    }

    public static String getApplicationLabel(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
    }
}
