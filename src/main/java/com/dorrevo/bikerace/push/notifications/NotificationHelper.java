package com.dorrevo.bikerace.push.notifications;

import android.app.Activity;

import com.dorrevo.bikerace.reminders.ReminderScheduler;

/** Local notifications set up when the player leaves the game. */
public class NotificationHelper {
    private NotificationHelper() {
    }

    /** The game goes to the background: the "come back" reminders are scheduled. */
    public static void onAppClosed(Activity activity) {
        ReminderScheduler.scheduleReminders(activity.getApplicationContext());
    }
}
