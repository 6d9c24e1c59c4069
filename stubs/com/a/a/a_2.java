// Stand-in for the crash-reporting kit that the code names by its obfuscated name com.a.a.a_2
// (logs and exceptions for crash reports): writes to the log only, sends nothing.
package com.a.a;

import android.util.Log;

public class a_2 {
    private static final String TAG = "CrashKit";

    public a_2() {
    }

    /** A log line for the next crash report. */
    public static void a(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /** A caught exception for the crash reports. */
    public static void a(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    /** A log line with priority and tag. */
    public static void a(int priority, String tag, String message) {
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, priority)), TAG, tag + ": " + message);
    }
}
