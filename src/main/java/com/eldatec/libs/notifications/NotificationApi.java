package com.eldatec.libs.notifications;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API for the communication required by the push notification system with the push backend.
 */
class NotificationApi {

    /**
     * A single worker thread, so async registrations and pushes run one at a time in submission
     * order.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Registers a GCM token to be associated with the given {@code userId} on the push backend.
     * Blocks until the operation is finished.
     * @return {@code true} if the operation succeeded, {@code false} otherwise
     */
    static boolean registerTokenSync(String gcmToken, String userId, List<String> optOuts, String gcmAppName, Context context, boolean isDebug) {
        Logger.log(NotificationApi.class, "Registering on Acme");

        // The base URL ends with "/", so the path is appended directly. For example, gcmAppName
        // "demo" yields ".../apps/demo/notifiers/gcm/device".
        String urlTemplate = getBaseUrl(isDebug) + "apps/%s/notifiers/gcm/device";
        String url = String.format(Locale.US, urlTemplate, gcmAppName);
        JSONObject requestData = new JSONObject();

        // Any failure while building the body, including from the info retrievers, returns false
        // before a request is made.
        try {
            requestData.put("token", gcmToken);
            requestData.put("build_n", DeviceInfoRetriever.getAppVersionCode(context));
            requestData.put("user_id", userId);

            // opt_out is omitted when the list is null. An empty list still sends an empty array.
            if (optOuts != null) {
                requestData.put("opt_out", new JSONArray(optOuts));
            }

            requestData.put("locale", DeviceInfoRetriever.getLanguageCode());
            requestData.put("region", DeviceInfoRetriever.getRegionCode());
            requestData.put("tz", DeviceInfoRetriever.getRegionTimezone());
            requestData.put("fiu", AnalyticsInfoRetriever.getFirstInstallId(context));
            requestData.put("adid", AnalyticsInfoRetriever.getAdvertisingId(context));
        }
        catch (Exception e) {
            Logger.warn(NotificationApi.class, "Couldn't create request body", e);
            return false;
        }

        HttpResponse response = HttpRequest.create(context).withUrl(url)
            .withContentType("application/json")
            .withBody(requestData)
            .withBasicAuth(getAuthUser(isDebug), getAuthPass(isDebug))
            .post();

        // Only exactly 200 counts as success. Any other code, including other 2xx codes, is a
        // failure.
        if (response.getStatusCode() == 200) {
            Logger.log(NotificationApi.class, "Successfully registered on Acme server");
            return true;
        }
        else {
            Logger.warn(NotificationApi.class, "Couldn't register on Acme server (response=%d)", response.getStatusCode());
            return false;
        }
    }

    /**
     * Registers a GCM token to be associated with the user having the given {@code userId}. The
     * request is run on a background thread, so this method will not block.
     */
    static void registerTokenAsync(final String gcmToken, final String userId, final List<String> optOuts, final String gcmAppName, final Context context, final boolean isDebug) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The result is discarded, so callers of the async form get no success signal.
                registerTokenSync(gcmToken, userId, optOuts, gcmAppName, context, isDebug);
            }
        });
    }

    /**
     * Queues a push notification to be sent to the user with the given {@code toUserId} using
     * the message with the given {@code messageName}. Blocks until the operation is finished.
     * @return {@code true} if the operation succeeded, {@code false} otherwise
     */
    static boolean sendPushSync(String toUserId, String messageName, Map<String, String> messageParams, String gcmAppName, Context context, boolean isDebug) {
        Logger.log(NotificationApi.class, "Registering on Acme");

        String urlTemplate = getBaseUrl(isDebug) + "apps/%s/users/%s/notifications";
        String url = String.format(Locale.US, urlTemplate, gcmAppName, toUserId);
        // A null map becomes an empty object, so "params" is always present in the body.
        if (messageParams == null) messageParams = new HashMap<>();
        JSONObject requestData = new JSONObject();

        try {
            JSONObject message = new JSONObject();
            message.put("name", messageName);
            message.put("params", new JSONObject(messageParams));

            // Body shape: {"notification": {"message": {"name": ..., "params": {...}}}}.
            JSONObject notification = new JSONObject();
            notification.put("message", message);

            requestData.put("notification", notification);
        }
        catch (Exception e) {
            Logger.warn(NotificationApi.class, "Couldn't create request body", e);
            return false;
        }

        HttpResponse response = HttpRequest.create(context).withUrl(url)
            .withContentType("application/json")
            .withBody(requestData)
            .withBasicAuth(getAuthUser(isDebug), getAuthPass(isDebug))
            .post();

        // This endpoint reports success with 202 (accepted). Here a 200 counts as failure.
        if (response.getStatusCode() == 202) {
            Logger.log(NotificationApi.class, "Successfully sent push notification");
            return true;
        }
        else {
            Logger.warn(NotificationApi.class, "Couldn't send push notification (response=%d)", response.getStatusCode());
            return false;
        }
    }

    /**
     * Queues a push notification to be sent to the user with the given {@code toUserId} using
     * the message with the given {@code messageName}. The request is run on a background thread,
     * so this method will not block.
     */
    static void sendPushAsync(final String toUserId, final String messageName, final Map<String, String> messageParams, final String gcmAppName, final Context context, final boolean isDebug) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                sendPushSync(toUserId, messageName, messageParams, gcmAppName, context, isDebug);
            }
        });
    }

    private static String getAuthUser(boolean sandbox) {
        return "YOUR_API_USER";
    }

    private static String getAuthPass(boolean sandbox) {
        return "YOUR_API_PASSWORD";
    }

    /**
     * isDebug callers pass true to target the staging host.
     */
    private static String getBaseUrl(boolean sandbox) {
        return sandbox ? com.eldatec.libs.core.ServerSettings.get("pushapi.staging", "https://push-api.staging.acme.example/") : com.eldatec.libs.core.ServerSettings.get("pushapi", "https://push-api.acme.example/");
    }

}
