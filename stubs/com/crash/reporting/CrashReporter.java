// Stand-in for the crash reporter com.crash.reporting.CrashReporter: writes to the log only, sends nothing.
package com.crash.reporting;

import android.util.Log;

public final class CrashReporter {
    private CrashReporter() {
    }

    public static void logException(Throwable throwable) {
        Log.w("CrashReporter", throwable);
    }
}
