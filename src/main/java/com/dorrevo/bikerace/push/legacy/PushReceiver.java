package com.dorrevo.bikerace.push.legacy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorrevo.bikerace.push.PushNotifier;
import com.dorrevo.bikerace.push.PushType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a friend's push (the message PushSender sent) as a notification. The push's extras carry
 * the message and, in the "data" JSON, the push type's ordinal.
 */
public class PushReceiver extends IntentService {

    public PushReceiver() {
        super("PushReceiver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            showPushNotification(this, intent, false);
        }
    }

    /**
     * Shows the push unless it has no message, or friends' pushes are switched off and force is
     * false.
     */
    public static void showPushNotification(Context context, Intent intent, boolean force) {
        if (!force && !LegacyPushRegistrar.isEnabled(context)) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String message = extras.getString(PushConfig.getMessageKey());
        if (message == null || message.isEmpty()) {
            return;
        }
        PushNotifier.showNotification(context, message, readType(extras));
    }

    private static PushType readType(Bundle extras) {
        String data = extras.getString(PushConfig.getDataKey());
        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);
                if (json.has(PushConfig.getTypeOrdinalKey())) {
                    return PushType.fromOrdinal(json.getInt(PushConfig.getTypeOrdinalKey()));
                }
            } catch (JSONException e) {
                // no type
            }
        }
        return null;
    }
}
