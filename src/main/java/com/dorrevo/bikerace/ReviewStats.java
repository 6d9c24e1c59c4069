package com.dorrevo.bikerace;

import android.content.Context;

import com.eldatec.libs.core.DeviceInfoRetriever;

/**
 * What the rating prompt rules need to know about the app: how often it was launched (the count
 * AnalyticsTracker keeps) and the version code of the installed build.
 */
public class ReviewStats {
    private static ReviewStats instance;

    private final int versionCode;

    private ReviewStats(Context context) {
        versionCode = DeviceInfoRetriever.getAppVersionCode(context);
    }

    /** Later calls are ignored once an instance exists. */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ReviewStats(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    public static synchronized ReviewStats getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init() first!");
        }
        return instance;
    }

    /** How many times the app was opened. */
    public int getLaunchCount() {
        return AnalyticsTracker.getInstance().getAppOpenCount();
    }

    public int getVersionCode() {
        return versionCode;
    }
}
