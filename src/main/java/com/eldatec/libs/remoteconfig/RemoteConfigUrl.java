/*
 * Builds the remote config request URL and the Basic Authorization header value. get(Context, …)
 * picks a staging or production base URL, appends "/config" and a query string of URL-encoded app,
 * device and analytics values plus any caller parameters. It stores the result in a static field
 * that get() returns. getAuthProperty decrypts one of two stored strings with Cipher and
 * Base64-encodes the result into the header value.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.core.Cipher;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RemoteConfigUrl {

    /**
     * Holds the last URL built; get() returns null until the three-argument get has run once.
     */
    private static String URL;

    private RemoteConfigUrl() {
    }

    /**
     * Returns an empty string for null or empty input and also when UTF-8 encoding throws, so a
     * missing value becomes "key=" in the query.
     */
    private static String encode(String string) {
        if (!TextUtils.isEmpty(string)) {
            try {
                return URLEncoder.encode(string, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.warn(RemoteConfigUrl.class, e);
            }
        }

        return "";
    }

    static String getAuthProperty(boolean debug) {
        String encryptedAuth;
        if(debug) {
            encryptedAuth = "bGe0+dYMdBe6KwUAFBA5eA==";
        } else {
            encryptedAuth = "DUqmyGSGcff6x3zk0IcEkUN6XP2AVFv7Ik9asTzqUus=";
        }
        // NO_WRAP keeps the Base64 text on one line, since a line break inside a header value
        // would corrupt the request.
        String basicAuth = "Basic " + Base64.encodeToString(Cipher.decrypt(encryptedAuth).getBytes(), Base64.NO_WRAP);
        return basicAuth;
    }

    /**
     * Returns the cached URL without rebuilding it, so the values it holds are those read at the
     * last build.
     */
    public static String get() {
        return URL;
    }

    /**
     * Builds the remote config request URL and remembers it for {@link #get()}.
     *
     * @param context             context used to read app and device information
     * @param additionalUrlParams extra query parameters, may be null
     * @param debug               whether to use the staging server
     * @return the request URL
     */
    static String get(Context context, Map<String, String> additionalUrlParams, boolean debug) {
        StringBuilder urlBuilder = new StringBuilder();
        String baseUrl;
        // ServerSettings may override the base, and the literal is the fallback; debug picks the
        // staging key.
        if (debug) {
            baseUrl = com.eldatec.libs.core.ServerSettings.get("remoteconfig.staging", "https://rc-stag.remote-config.example");
        } else {
            baseUrl = com.eldatec.libs.core.ServerSettings.get("remoteconfig", "https://rc.remote-config.example");
        }

        urlBuilder.append(baseUrl).append("/config");

        String bundleId = context.getPackageName();
        int buildNumber = DeviceInfoRetriever.getAppVersionCode(context);
        String versionName = DeviceInfoRetriever.getAppVersionName(context);
        String region = DeviceInfoRetriever.getRegionCode();
        String language = DeviceInfoRetriever.getLanguageCode();
        String deviceModel = DeviceInfoRetriever.getDeviceModel();
        String adid = AnalyticsInfoRetriever.getAdvertisingId(context);
        String activationDate = AnalyticsInfoRetriever.getActivationDate(context);
        String firstInstallId = AnalyticsInfoRetriever.getFirstInstallId(context);

        boolean freshInstall = AnalyticsInfoRetriever.isFirstRun(context);
        // Drops any suffix after the first hyphen, so "2.4.1-beta" becomes "2.4.1". A name that
        // starts with "-" has index 0 and is kept whole.
        int index = versionName.indexOf('-');
        if (index > 0) {
            versionName = versionName.substring(0, index);
        }

        urlBuilder.append("?bundle_id=" + encode(bundleId));
        urlBuilder.append("&platform=" + encode("android"));
        // build_n and fresh_install are appended unencoded because an int and a boolean yield only
        // URL-safe characters.
        urlBuilder.append("&build_n=" + buildNumber);
        urlBuilder.append("&game_v=" + encode(versionName));
        urlBuilder.append("&lib_v=" + encode("3.0.4"));
        urlBuilder.append("&os_v=" + encode(Build.VERSION.RELEASE));
        urlBuilder.append("&region=" + encode(region));
        urlBuilder.append("&language=" + encode(language));
        urlBuilder.append("&device_type=" + encode(deviceModel));
        urlBuilder.append("&adid=" + encode(adid));
        urlBuilder.append("&activation_date=" + encode(activationDate));
        urlBuilder.append("&fiu=" + encode(firstInstallId));
        urlBuilder.append("&fresh_install=" + freshInstall);
        if (additionalUrlParams != null) {
            for (Map.Entry<String, String> entryParams : additionalUrlParams.entrySet()) {
                // Only the values are encoded; keys go in as given and follow the map's iteration
                // order.
                urlBuilder.append("&" + entryParams.getKey() + "=" + encode(entryParams.getValue()));
            }
        }

        URL = urlBuilder.toString();
        return URL;
    }
}
