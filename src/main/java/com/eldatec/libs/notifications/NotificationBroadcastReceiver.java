/*
 * Handles the three notification broadcasts. Each action records a pending event in
 * NotificationState. Display also removes the matching schedule and passes the JSON payload to
 * NotificationDisplayService. Open launches the target activity with the info attached.
 */
package com.eldatec.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

/**
 * Receives push notification related actions: display, open and dismiss.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    static final String DISPLAY_ACTION = "com.eldatec.libs.notifications.action.DISPLAY";
    static final String OPEN_ACTION = "com.eldatec.libs.notifications.action.OPEN";
    static final String DISMISS_ACTION = "com.eldatec.libs.notifications.action.DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The info is parsed before the action is read, so an intent without valid info is only
        // logged, whatever its action.
        NotificationInfo info = NotificationInfo.fromIntent(intent);

        if (info != null) {
            switch (intent.getAction()) {
                case DISPLAY_ACTION:
                    display(context, info, intent);
                    break;
                case OPEN_ACTION:
                    open(context, info);
                    break;
                case DISMISS_ACTION:
                    dismiss(context, info);
                    break;
                default:
                    Logger.warn(this, "Unknown action: %s", intent.getAction());
                    break;
            }
        }
        else {
            Logger.warn(this, "Null Notification info");
        }
    }

    private void display(Context context, NotificationInfo info, Intent intent) {
        Logger.log(this, "Notification displayed: %s", info);

        // The state calls chain on the loaded object, so the removal and the new event are written
        // together by a single save.
        NotificationState.load(context)
            .removeSchedule(info)
            .addPendingEvent(NotificationEvent.forDisplayEvent(info))
            .save();

        Intent newIntent = new Intent();
        // The original JSON string is passed on unchanged, not re-serialized from the parsed info.
        newIntent.putExtra("com.eldatec.libs.notifications.extra.notification_info",
            intent.getStringExtra("com.eldatec.libs.notifications.extra.notification_info"));

        NotificationDisplayService.enqueueWork(context, newIntent);
    }

    private void open(Context context, NotificationInfo info) {
        Logger.log(this, "Notification opened: %s", info);

        NotificationState.load(context)
            .addPendingEvent(NotificationEvent.forOpenEvent(info))
            .save();

        String targetActivityName;

        // A main target overrides any named target activity.
        if (info.isTargetMain()) {
            targetActivityName = NotificationActivity.class.getName();
        }
        else {
            targetActivityName = info.getTargetActivity();
        }

        if (TextUtils.isEmpty(targetActivityName)) {
            Logger.warn(this, "No target defined");
        }
        else {
            Intent intent;

            try {
                // The class is resolved by name. If it can't be found, the method logs and
                // returns, but the open event has already been saved.
                Class<?> targetActivity = Class.forName(targetActivityName);
                intent = new Intent(context, targetActivity);
            }
            catch (Exception e) {
                Logger.warn(this, "Unable to find target activity: "+ targetActivityName, e);
                return;
            }

            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP brings an
            // existing instance of the target to the front instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restricts resolution of the intent to this app's own package.
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson());

            try {
                context.startActivity(intent);
            }
            catch (Exception e) {
                Logger.warn(this, "No suitable activity to open", e);
            }
        }
    }

    /**
     * Dismissal only records the event; nothing is cancelled or launched.
     */
    private void dismiss(Context context, NotificationInfo info) {
        Logger.log(this, "Notification dismissed: %s", info);

        NotificationState.load(context)
            .addPendingEvent(NotificationEvent.forDismissEvent(info))
            .save();
    }

}
