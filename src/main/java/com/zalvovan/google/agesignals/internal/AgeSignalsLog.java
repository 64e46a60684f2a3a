/*
 * Prefixes each trace with the age-signals tag and joins stage and message before handing the line
 * to GoogleAgeSignalsDLog.
 */
package com.zalvovan.google.agesignals.internal;

public final class AgeSignalsLog {

    private static final String PREFIX = "[AgeSignals/google] ";

    public static void trace(String stage, String message) {
        GoogleAgeSignalsDLog.d(PREFIX + stage + " — " + message);
    }

    private AgeSignalsLog() {
    }
}
