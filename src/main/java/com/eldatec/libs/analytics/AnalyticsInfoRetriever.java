/*
 * Exposes static lookups of install and usage details, each passing the given Context straight to
 * the matching DateParser method and returning its result unchanged, with no state of its own.
 */
package com.eldatec.libs.analytics;

import android.content.Context;

import com.topaz.sdk.DateParser;

/**
 * This class acts as a wrapper for the info retrieval.
 */
public class AnalyticsInfoRetriever {

    public static String getAdvertisingId(Context context) {
        return DateParser.advertisingId(context);
    }

    public static String getLastAccessDate(Context context) {
        return DateParser.lastAccessDate(context);
    }

    public static String getActivationDate(Context context) {
        return DateParser.activationDate(context);
    }

    public static String getFirstInstallId(Context context) {
        return DateParser.firstInstallId(context);
    }

    public static boolean isFirstInstall(Context context) {
        return DateParser.isFirstInstall(context);
    }

    /**
     * AnalyticsManager.isFirstRun and its IS_FRESH_INSTALL info both come from this value.
     */
    public static boolean isFirstRun(Context context) {
        return DateParser.isFirstRun(context);
    }
}
