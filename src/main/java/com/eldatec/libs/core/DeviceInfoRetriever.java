/*
 * Static lookups the libraries report: app version from the package manager, language, region and
 * time zone from the default locale and time zone, and the device model. A failed package lookup
 * is logged and gives 0 or an empty string, so callers never get null from the version methods.
 */
package com.eldatec.libs.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

/** What the libraries report about the app and the device. */
public final class DeviceInfoRetriever {
    private DeviceInfoRetriever() {
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // 0 when the package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // Empty string rather than null, whether the lookup failed or the package has no version
        // name.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getRegionCode() {
        // Empty when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    public static String getRegionTimezone() {
        // A zone ID such as "America/New_York".
        return TimeZone.getDefault().getID();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flags 0 ask only for the basic package info, which includes the version fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(DeviceInfoRetriever.class, e);
            return null;
        }
    }
}
