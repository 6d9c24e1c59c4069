/*
 * Registers a device push token with the push API through OAuthRequestClient. registerToken builds
 * the client from the key, secret and region in BuildFlags. It gathers the device language,
 * country, UTC offset, app build number and an opt-out list, then submits them with the user id
 * and token. The outcome reaches the optional RegistrationCallback only as a plain success or
 * error.
 */
package com.dorrevo.bikerace.push.registration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.network.ClientConfig;
import com.dorrevo.bikerace.network.OAuthRequestClient;
import com.dorrevo.bikerace.network.RequestBody;
import com.dorrevo.bikerace.network.RequestCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TokenRegistrar {
    /**
     * Read once when the class loads, so later BuildFlags values do not reach these fields.
     */
    private static final String apiKey = BuildFlags.PushApi.getKey();
    private static final String apiSecret = BuildFlags.PushApi.getSecret();
    private static final String apiRegion = BuildFlags.PushApi.getRegion();

    public static void registerToken(
            Context context,
            String userId,
            String token,
            final RegistrationCallback callback
    ) {
        OAuthRequestClient requestClient = new OAuthRequestClient(
                context, new ClientConfig(apiKey, apiSecret, apiRegion)
        );
        // A new client is built and started on every call, before any request is submitted to it.
        requestClient.start();

        String countryCode = Locale.getDefault().getCountry();
        String languageCode = Locale.getDefault().getLanguage();

        Date date = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
        // The formatter uses the device's default time zone, not the GMT calendar, so a device at
        // UTC+2 sends "GMT+0200".
        String tzFormatted = "GMT" + new SimpleDateFormat("Z").format(date);

        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the server gets the literal "unidentified" instead
            // of a build number.
            version = "unidentified";
        }

        org.json.JSONArray optOut = new org.json.JSONArray();
        // With music disabled the list holds "multiplayer_groups"; otherwise it is sent as the
        // empty array "[]".
        if (!GameProgress.getInstance().isMusicEnabled()) {
            optOut.put((Object) "multiplayer_groups");
        }

        // Language and country are lowercased, e.g. an en_US default locale sends locale "en" and
        // region "us".
        requestClient.submitRequest("", RequestBody.builder()
                .addField("user_id", userId)
                .addField("token", token)
                .addField("locale", languageCode.toLowerCase())
                .addField("region", countryCode.toLowerCase())
                .addField("tz", tzFormatted)
                .addField("build_n", version)
                .addField("opt_out", optOut.toString())
                .build(),
                OAuthRequestClient.TokenMode.ENABLE_NO_TOKEN, 200, new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    // onDone is reported as success too, so the callback hears onSuccess from
                    // either path.
                    @Override
                    public void onDone() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    // HTTP errors and exceptions both collapse into onError, dropping the status
                    // and cause.
                    @Override
                    public void onError(int statusCode, String reason, String error) {
                        if (callback != null) {
                            callback.onError();
                        }
                    }

                    @Override
                    public void onException(Throwable exception) {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }
        );
    }

    public interface RegistrationCallback {
        void onSuccess();

        void onError();
    }
}
