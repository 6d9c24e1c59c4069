// Stand-in for the Crashlytics crash-reporting kit (logs and exceptions for crash reports): writes to
// the log only, sends nothing.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    /** A log line for the next crash report. */
    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /** A log line with priority and tag. */
    public static void log(int priority, String tag, String message) {
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, priority)), TAG, tag + ": " + message);
    }

    /** A caught exception for the crash reports. */
    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
