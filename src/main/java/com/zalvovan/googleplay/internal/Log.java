/*
 * Gates Android logging behind the static useLog switch. The switch starts false, so every call
 * does nothing until it is set to true. The five level methods replace a null message with an
 * empty string. They then pass it to makeFullLogMessage with an Action that writes at their level;
 * that method cuts long text into chunks and appends the caller's class, method and line to the
 * last chunk. The api* helpers write framed lines under the fixed tag for a named call, its
 * request, its return value or its response.
 */
package com.zalvovan.googleplay.internal;

import java.util.ArrayList;

public class Log {
    private static final String TAG = "GooglePlayBilling";

    public static boolean useLog = false;

    public static void v(final String tag, String msg) {
        if (!useLog)
            return;

        if (msg == null) msg = "";
        makeFullLogMessage(msg, new Action() {
            public void doAction(String message) {
                android.util.Log.v(tag, message);
            }
        });
    }

    public static void d(final String tag, String msg) {
        if (!useLog)
            return;

        if (msg == null) msg = "";
        makeFullLogMessage(msg, new Action() {
            public void doAction(String message) {
                android.util.Log.d(tag, message);
            }
        });
    }

    public static void i(final String tag, String msg) {
        if (!useLog)
            return;

        if (msg == null) msg = "";
        makeFullLogMessage(msg, new Action() {
            public void doAction(String message) {
                android.util.Log.i(tag, message);
            }
        });
    }

    public static void w(final String tag, String msg) {
        if (!useLog)
            return;

        if (msg == null) msg = "";
        makeFullLogMessage(msg, new Action() {
            public void doAction(String message) {
                android.util.Log.w(tag, message);
            }
        });
    }

    public static void e(final String tag, String msg) {
        if (!useLog)
            return;

        if (msg == null) msg = "";
        makeFullLogMessage(msg, new Action() {
            public void doAction(String message) {
                android.util.Log.e(tag, message);
            }
        });
    }

    public static void apiCalled(String name, String request) {
        i(TAG, "[API] ===  " + name + "  called ===");
        // The request line is written only when logging is on and a request was given. The
        // one-argument overload passes null, so only the header line appears.
        if (useLog && request != null)
            i(TAG, "request: " + request);
    }

    public static void apiCalled(String name) {
        apiCalled(name, null);
    }

    public static void apiReturn(String name, String result) {
        i(TAG, "[API] ===  " + name + "  return ===");
		// There is no null check here, unlike apiCalled and apiCallback. So the one-argument
		// overload still writes a result line, with the text null.
		if (useLog)
            i(TAG, "result: " + result);
    }

    public static void apiReturn(String name) {
        apiReturn(name, null);
    }

	public static void apiCallback(String name, String response) {
        i(TAG, "[API] ===  " + name + "  callback ===");
		if (useLog && response != null)
            i(TAG, "response: " + response);
    }

    public static void apiCallback(String name) {
        apiCallback(name, null);
    }

    // Splits long messages into chunks of at most 3000 characters
    private static void makeFullLogMessage(String msg, Action log) {
        int lengthMax = 3000;
        if (msg.length() <= lengthMax) {
            String tail = getClassApiInfo();
            log.doAction(msg + tail);
            return;
        }

        // Example with 7000 characters: the loop adds [0,3000) and [3000,6000), then tail becomes
        // 9000, past the end, so [6000,7000) is added and the loop stops. That gives three chunks,
        // and only the last gets the caller suffix. A message of exactly 6000 characters yields
        // two full chunks.
        ArrayList<String> list = new ArrayList<>(100);
        int head = 0;
        int tail = lengthMax;
        while (tail < msg.length()) {
            list.add(msg.substring(head, tail));
            head = tail;
            tail = head + lengthMax;
            if (tail >= msg.length())
                list.add(msg.substring(head));
        }

        for (int i = 0; i < list.size(); i++) {
            String message = list.get(i);
            if (i == list.size() - 1)
                message = message + getClassApiInfo();
            log.doAction(message);
        }
    }

    private static String getClassApiInfo() {
        // Frame 0 is this method, frame 1 is makeFullLogMessage and frame 2 is the level method.
        // So frame 3 is whoever called v, d, i, w or e. For the api* helpers, that is the helper
        // itself in this class, not its outside caller.
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        if (trace.length < 4)
            return " [Unknown]";

        String className = trace[3].getClassName();
        int position = className.lastIndexOf('.') + 1;

        StringBuilder sb = new StringBuilder();
        sb.append(" [");
        sb.append(className.substring(position));
        sb.append(".");
        sb.append(trace[3].getMethodName());
        sb.append("() : ");
        sb.append(trace[3].getLineNumber());
        sb.append("]");
        return sb.toString();
    }

    private interface Action {
        void doAction(String msg);
    }
}
