/*
 * Schedules two kinds of local reminder per room group through LocalNotifications, a time-left one
 * and a play-again one, and cancels both. Each id is a fixed base plus the group id's hashCode, so
 * the same group always yields the same pair of ids and cancelNotifications needs only the group
 * id.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import android.content.Context;

import com.dorrevo.bikerace.notifications.LocalNotifications;
import com.dorrevo.clock.NtpTime;

/**
 * Schedules and cancels local notifications for Multiplayer Rooms.
 */
public class RoomNotifier {

    /**
     * Bases 23 and 25 keep the two reminder kinds of one group on different ids.
     */
    private int timeLeftNotificationId = 23;
    private int playAgainNotificationId = 25;
	Context context;

    public RoomNotifier(Context context) {
        this.context = context;
	}

    public void scheduleTimeLeftNotification(String title, String groupId, long millis) {
        // millis is an absolute time compared against NtpTime, so a target 1,800,000 ms ahead
        // gives a 30-minute delay; targets now or in the past schedule nothing.
        long delay = millis - NtpTime.currentTime().getTime();
        if (delay > 0) {
            String message = String.format("30 minutes left to play in the %s", title);
            LocalNotifications.scheduleNotification(timeLeftNotificationId + groupId.hashCode(), message, delay);
        }
    }

    public void scheduleCanPlayAgainNotification(String title, String groupId, long millis) {
        long delay = millis - NtpTime.currentTime().getTime();
        if (delay > 0) {
            String message = String.format("You can play again in the %s", title);
            LocalNotifications.scheduleNotification(playAgainNotificationId + groupId.hashCode(), message, delay);
        }
    }

    /**
     * Cancels both kinds whether or not they were scheduled, since the ids are derived from the
     * group id alone.
     */
    public void cancelNotifications(String groupId) {
        LocalNotifications.cancelNotification(playAgainNotificationId + groupId.hashCode());
        LocalNotifications.cancelNotification(timeLeftNotificationId + groupId.hashCode());
	}

}
