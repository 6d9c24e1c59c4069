/*
 * Schedules and cancels local notifications for the fest mode: one when subscribed tournaments
 * finish, a warning ten minutes before, one when gas (stamina) is full and one an hour before a
 * special ruby offer ends. Tournament times are grouped into five-minute buckets, so tournaments
 * ending close together share one notification whose text carries their count. Tournament
 * notification ids come from the fire time modulo Integer.MAX_VALUE so that cancellation can
 * recompute them, while gas and ruby use the fixed ids 6666 and 7777. Every delay is measured
 * against the NtpTime clock, and times already past are dropped in pushNotification.
 */
package com.dorrevo.bikerace.fest.notifications;

import android.content.Context;
import android.os.Bundle;

import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.fest.FestData;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.notifications.LocalNotifications;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.HashMap;

public class TournamentNotifications {

    public static void scheduleNotifications(Context context) {
        HashMap<Long, Integer> expiresAbout = new HashMap<>();
        HashMap<Long, Integer> expiresFinish = new HashMap<>();

        long serverTime = NtpTime.currentTime().getTime();
        FestData[] runningTournaments = FestManager.getInstance().getTournamentsManager().getSubscribed();

        if (runningTournaments != null) {

            for(int i=0; i<runningTournaments.length; i++) {
                long expiryTime = runningTournaments[i].getExpiresAt();

                // 300000 ms is five minutes: expiries at T and T+180000 both count under key T
                // (count 2), while T+400000 gets its own key.
                addToBucket(expiresFinish, expiryTime, 300000L);
                // warn 10 minutes before the end, only if the tournament still runs for more than 20 minutes
                if(expiryTime > (serverTime+1200000L)) {
                    addToBucket(expiresAbout, expiryTime-600000L, 300000L);
                }
            }

            // Each bucket key becomes one notification, with its count choosing singular or plural
            // text.
            for(Long expiresTime : expiresFinish.keySet()) {
                scheduleFinished(context, expiresTime, expiresFinish.get(expiresTime));
            }

            for(Long expiresTime : expiresAbout.keySet()) {
                scheduleAboutFinish(context, expiresTime, expiresAbout.get(expiresTime));
            }

        }

        // Gas and ruby notifications are scheduled even when there are no subscribed tournaments.
        scheduleGasNotification(context);
        scheduleRubyOffer(context);
    }

    public static void cancelNotifications(Context context) {
        FestData[] runningTournaments = FestManager.getInstance().getTournamentsManager().getSubscribed();

        for(int i=0; runningTournaments!=null && i<runningTournaments.length; i++) {
            cancelTournamentNotifications(context, runningTournaments[i]);
        }

        cancelGasNotification(context);
        cancelRubyNotification(context);
    }

    private static void cancelTournamentNotifications(Context context, FestData tournament) {

        // Rebuilds the id that scheduleNotification derives from a fire time; the modulo fits an
        // epoch-millisecond value into the int range.
        LocalNotifications.cancelNotification((int)(tournament.getExpiresAt() % Integer.MAX_VALUE));
        // Same derivation for the warning fired ten minutes (600000 ms) before expiry.
        LocalNotifications.cancelNotification((int)((tournament.getExpiresAt()-600000L) % Integer.MAX_VALUE));
    }

    private static void scheduleAboutFinish(Context context, long fireTime, int numberOfTournaments) {
        // The count is also passed as the format argument to the chosen string.
        String message = context.getString(numberOfTournaments>1?
                R.string.Fest_Tournament_LocalNotification_TournamentsAboutFinish:
                R.string.Fest_Tournament_LocalNotification_TournamentAboutFinish,
                numberOfTournaments);

        scheduleNotification(message, fireTime);
    }

    private static void scheduleFinished(Context context, long fireTime, int numberOfTournaments) {
        String message = context.getString(numberOfTournaments>1?
                R.string.Fest_Tournament_LocalNotification_TournamentsFinished:
                R.string.Fest_Tournament_LocalNotification_TournamentFinished,
                numberOfTournaments);

        scheduleNotification(message, fireTime);
    }

    private static void scheduleGasNotification(Context context) {
        long availableTime = FestManager.getInstance().getPlayerProfile().getStaminaFullAt();
        String message = context.getString(R.string.Fest_Tournament_LocalNotification_Gas_Message);

        // The fixed id 6666 is the one cancelGasNotification removes.
        pushNotification(6666, message, availableTime);
    }

    private static void scheduleRubyOffer(Context context) {
        PlayerProfile.SpecialOffer rubyOffer = FestManager.getInstance().getPlayerProfile().getSpecialOffer();

        if(rubyOffer != null) {
            long availableTime = rubyOffer.expiresAt;
            String message = context.getString(R.string.Fest_Tournament_LocalNotification_RubyOffer_Message);
            // Fires one hour (3600000 ms) before the offer expires.
            long time = availableTime-3600000L;
            pushNotification(7777, message, time);
        }
    }

    private static void scheduleNotification(String message, long fireTime) {
        pushNotification((int) (fireTime % Integer.MAX_VALUE), message, fireTime);
    }

    private static void pushNotification(int id, String message, long fireTime) {
        Bundle extras = new ActivityIntents.ExtrasBuilder().withFest().getBundle();
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The fest extras travel with the notification under this key.
        data.put("notification_extra_intent_data", extras);
        // LocalNotifications receives the remaining milliseconds until fireTime, not an absolute
        // time.
        long time = fireTime - NtpTime.currentTime().getTime();

        // times already past are not scheduled
        if(time <= 0) return;

        LocalNotifications.scheduleNotificationWithData(
                id,
                message,
                time,
                data);
    }

    private static void cancelGasNotification(Context context) {
        LocalNotifications.cancelNotification(6666);
    }

    private static void cancelRubyNotification(Context context) {
        LocalNotifications.cancelNotification(7777);
    }

    // groups times closer than bucketSize under the first matching key and counts them
    private static void addToBucket(HashMap<Long, Integer> map, long expireTime, long bucketSize) {
        // -1 marks "no match"; keys are positive epoch times, so the > 0 test below tells a match
        // apart.
        long keyToAdd = -1;

        for (Long expiresTime : map.keySet()) {
            // Compared with the stored key, not the bucket's latest entry, so a bucket never spans
            // more than bucketSize on either side of its key; if several keys are in range,
            // HashMap iteration order decides which one wins.
            if(Math.abs(expireTime - expiresTime) < bucketSize) {
                keyToAdd = expiresTime;
                break;
            }
        }

        if(keyToAdd > 0) {
            int count = map.get(keyToAdd);
            map.put(keyToAdd, count+1);
        } else {
            map.put(expireTime, 1);
        }
    }
}
