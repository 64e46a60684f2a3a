/*
 * Writes tagged debug messages to logcat and, when a Context is supplied, appends them to a
 * time-stamped text file in the app's private files directory. Each level method checks the static
 * useLog switch first, appends the name of the calling method (found by walking the stack trace),
 * sends the result to android.util.Log, and then hands it to the synchronized file writer if there
 * is a Context. Nothing is logged until useLog is set to true.
 */
package com.zalvovan.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BaseDLog {
    private static final String TAG = "ZalvovanNative";

    private static final String NAME_DEBUG_DIRECTORY = "debug";
    public static final String FORMAT_TIME_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * Off by default, so every level method does nothing until some code sets this to true; it is
     * read without synchronization.
     */
    public static boolean useLog = false;

    public static void d(String log) {
        d(log, null);
    }

    public static void d(String log, Context context) {
        if (useLog) {
            log = getLogTextWithCaller(log);
            Log.d(TAG, log);

            if (context != null) {
                writeLog(context, log);
            }
        }
    }

    public static void i(String log) {
        i(log, null);
    }

    public static void i(String log, Context context) {
        if (useLog) {
            log = getLogTextWithCaller(log);
            Log.i(TAG, log);

            if (context != null) {
                writeLog(context, log);
            }
        }
    }

    public static void e(String log) {
        e(log, null);
    }

    public static void e(String log, Context context) {
        if (useLog) {
            log = getLogTextWithCaller(log);
            Log.e(TAG, log);

            if (context != null) {
                writeLog(context, log);
            }
        }
    }

    public static void v(String log) {
        v(log, null);
    }

    public static void v(String log, Context context) {
        if (useLog) {
            log = getLogTextWithCaller(log);
            Log.v(TAG, log);

            if (context != null) {
                writeLog(context, log);
            }
        }
    }

    public static void w(String log) {
        w(log, null);
    }

    public static void w(String log, Context context) {
        if (useLog) {
            log = getLogTextWithCaller(log);
            Log.w(TAG, log);

            if (context != null) {
                writeLog(context, log);
            }
        }
    }

    /**
     * Appends the calling method to the text, as in "hello || [onCreate<-performCreate]", where
     * the part after the arrow is that method's own caller.
     */
    private static String getLogTextWithCaller(String text) {
        int methodIndex = 0;
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        for (int i = 0; i < stackTraceElements.length; i++) {
            StackTraceElement traceElement = stackTraceElements[i];
            String methodName = traceElement.getMethodName();

            // The frame at i+1 is the two-argument level method, so a same-named frame at i+2
            // means the one-argument overload was used. The fixed offsets of six or seven assume a
            // set number of wrapper frames above this one, so adding or removing a wrapper layer
            // changes which frame is reported. If the name is never found, frame 0 is used.
            if (methodName.equals("getLogTextWithCaller")) {
                if (stackTraceElements[i + 1].getMethodName().equals(stackTraceElements[i + 2].getMethodName())) {
                    methodIndex = i + 7;
                } else {
                    methodIndex = i + 6;
                }
                break;
            }
        }

        StringBuilder builder = new StringBuilder();
        String caller = "";
        String callersCaller = "";
        String methodName = stackTraceElements[methodIndex].getMethodName();

        // When the chosen frame and the next one share a name, such as an overload calling its
        // twin, the search steps one frame further so that the outer call is the one named.
        if (methodIndex + 1 < stackTraceElements.length && methodName.equals(stackTraceElements[methodIndex + 1].getMethodName())) {
            methodIndex += 1;
        }

        // Without a further frame, caller stays empty and the result ends in " || []".
        if (methodIndex + 1 < stackTraceElements.length) {
            caller = stackTraceElements[methodIndex].getMethodName();
            callersCaller = "<-" + stackTraceElements[methodIndex + 1].getMethodName();

            // Synthetic accessor and default-argument frames are dropped because they hide the
            // real caller's name.
            if (callersCaller.contains("$default") || callersCaller.contains("access$")) {
                callersCaller = "";
            }

            caller = caller + callersCaller;
        }

        builder.append(text).append(" || [").append(caller).append("]");

        return builder.toString();
    }

    /**
     * Synchronized so that concurrent writers cannot interleave their appends. Each entry is the
     * local time, " | ", and then the text.
     */
    private static synchronized void writeLog(Context context, String log) {
        String fileName = "DebugLog.txt";
        File file = getFileWithName(context, fileName);
        ByteArrayOutputStream baos = null;
        FileOutputStream os = null;

        try {
            baos = new ByteArrayOutputStream();

            String dateTime = getCurrentTime(FORMAT_TIME_YYYY_MM_DD_HH_MM_SS, Locale.US, false);

            baos.write(dateTime.getBytes());

            String writeBuf = " | " + log;

            baos.write(writeBuf.getBytes());

            os = new FileOutputStream(file, true);

            // A newline goes before an entry only when the file already has content, so the file
            // never starts with a blank line and its entries are separated by newlines.
            if (file.length() > 0) {
                os.write("\n".getBytes());
            }

            os.write(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static File getFileWithName(Context context, String name) {
        return context.getFileStreamPath(name);
    }

    private static String getDebugFilePath(Context context) {
        return context.getExternalFilesDir(NAME_DEBUG_DIRECTORY).getPath();
    }

    private static String getCurrentTime(String format, Locale locale, Boolean isUtc) {
        long currentTime = System.currentTimeMillis();

        return convertTime(currentTime, format, locale, isUtc);
    }

    /**
     * @param currentTime epoch
     */
    private static String convertTime(Long currentTime, String format, Locale locale, Boolean isUtc) {
        Date date = new Date(currentTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, locale);

        // When isUtc is false, the formatter keeps the device's default time zone.
        if (isUtc) {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return simpleDateFormat.format(date);
    }
}
