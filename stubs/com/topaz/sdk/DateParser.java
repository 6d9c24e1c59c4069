// Stand-in for the Topaz analytics SDK (com.topaz.sdk): install and access facts, kept in the app's preferences.
package com.topaz.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.UUID;

public final class DateParser {
    private static final String PREFS = "com.topaz.sdk.stub";

    private DateParser() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String advertisingId(Context context) {
        return "";
    }

    public static String lastAccessDate(Context context) {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String activationDate(Context context) {
        SharedPreferences p = prefs(context);
        String value = p.getString("activation", null);
        if (value == null) {
            // Wall-clock milliseconds (new Date(): under Robolectric, System.currentTimeMillis in
            // the app's classes is the looper's clock, which starts near 1970).
            value = String.valueOf(new Date().getTime());
            p.edit().putString("activation", value).apply();
        }
        return value;
    }

    public static String firstInstallId(Context context) {
        SharedPreferences p = prefs(context);
        String value = p.getString("install_id", null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            p.edit().putString("install_id", value).apply();
        }
        return value;
    }

    public static boolean isFirstInstall(Context context) {
        return !prefs(context).contains("install_id");
    }

    public static boolean isFirstRun(Context context) {
        SharedPreferences p = prefs(context);
        boolean first = !p.getBoolean("ran", false);
        p.edit().putBoolean("ran", true).apply();
        return first;
    }
}
