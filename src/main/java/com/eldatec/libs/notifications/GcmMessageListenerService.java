/*
 * Turns each incoming GCM message into a NotificationInfo, taking the title and text from the data
 * bundle, and broadcasts it as JSON with DISPLAY_ACTION to NotificationBroadcastReceiver. Any
 * exception while handling a message is logged and swallowed.
 */
package com.eldatec.libs.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.eldatec.libs.core.Logger;

/**
 * Message handler for incoming push notifications via GCM.
 */
public class GcmMessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            Logger.log(this, "GCM message received; from=%s, data=%s", from, data);

            NotificationState state = NotificationState.load(this);
            NotificationConfig config = state.getConfig();

            // A missing config is treated as permission to show the notification.
            if (config == null || config.shouldShowRemoteNotifications()) {
                String title = null;
                String text = null;

                // A top-level title wins. Its text comes from subtitle, then body, then the title
                // itself; for example, {title: "Hi"} gives title "Hi" and text "Hi".
                if (data.containsKey("title")) {
                    title = data.getString("title");

                    if (data.containsKey("subtitle")) {
                        text = data.getString("subtitle");
                    }
                    else if (data.containsKey("body")) {
                        text = data.getString("body");
                    }
                    else {
                        text = title;
                    }
                }
                else if (data.containsKey("notification")) {
                    // Otherwise both fields are read from a nested "notification" bundle. If
                    // neither key is present, title and text stay null.
                    title = data.getBundle("notification").getString("title");
                    text = data.getBundle("notification").getString("body");
                }

                NotificationInfo notificationInfo = new NotificationInfo()
                    .withTitle(title)
                    .withText(text)
                    .withRemote(true)
                    .withTargetMain(true);

                // The config's default small icon is applied only when a config exists.
                if (config != null) {
                    notificationInfo = notificationInfo.withSmallIcon(config.getDefaultIcon());
                }

                notificationInfo.prepareForDisplay(state);

                Intent intent = new Intent(NotificationBroadcastReceiver.DISPLAY_ACTION);
                intent.setClass(this, NotificationBroadcastReceiver.class);
                // The receiver copies this same extra string into the work it hands to
                // NotificationDisplayService.
                intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", notificationInfo.toJson());

                sendBroadcast(intent);
            }
            else {
                Logger.warn(this, "Won't show remote notification: feature disabled");
            }

        }
        catch (Exception e) {
            // Logged and otherwise ignored
            Logger.warn(this, "Failed to handle GCM message: " + e);
        }
    }

}
