/*
 * Schedules and cancels World Cup local notifications from the current remote config, NTP time and
 * cup end times. The two public schedule methods each start a background thread, check the remote
 * notification switch, and call scheduleNotification. That method turns an absolute time into a
 * delay and asks getNotificationText for the message. SharedPreferences keys remember the last-day
 * and second-chance times already scheduled so repeated calls do not schedule them again. Every
 * exception on those threads is caught and dropped, so a failure just means no notification.
 */
package com.dorrevo.bikerace.worldcup.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.notifications.LocalNotifications;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.dorrevo.bikerace.worldcup.WorldCupScheduler;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.engine.geometry.GeometryUtils;

public class NotificationScheduler {
    /**
     * The work runs on a new thread, so the caller returns before anything is scheduled and gets
     * no result or error.
     */
    public static void scheduleNotifications(final Context context, final long lastDayTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = context.getSharedPreferences("com.dorrevo.bikerace.worldcup.localnotification", Context.MODE_PRIVATE);
                    WorldCupScheduler scheduler = WorldCupManager.getInstance().getScheduler();

                    if (AppRemoteConfig.getInstance().isWorldCupNotificationEnabled()) {

                        // The stored "lastday" value makes this run once per distinct last-day
                        // time; a time already in the past is skipped and not recorded.
                        if (prefs.getLong("lastday", 0) != lastDayTime && lastDayTime > NtpTime.currentTime().getTime()) {
                            scheduleNotification(context, lastDayTime, 88888, PromoTexts.PromoType.LASTDAY_BIKEPROMO);
                            prefs.edit().putLong("lastday", lastDayTime).apply();
                            GeometryUtils.commitInBackground(prefs);
                        }

                        long july4Time = CupEvents.getJuly4Time();

                        if (july4Time > NtpTime.currentTime().getTime()) {
                            // The July 4 and per-cup notifications keep no stored time, so each
                            // call cancels the old one under the same id before scheduling again.
                            cancelNotification(context, 44444);
                            scheduleNotification(context, july4Time, 44444, PromoTexts.PromoType.JULY_4);
                        }

                        for (Bike.BikeType type : WorldCupScheduler.CYCLE_CUPS) {
                            long cupEnd = scheduler.getCupEndTime(type);
                            // A cup ending at exactly the July 4 time is skipped, leaving only the
                            // July 4 message for that moment.
                            if (cupEnd > NtpTime.currentTime().getTime() && cupEnd != july4Time) {
                                // Each cup type gets its own id from its ordinal, e.g. ordinal 3
                                // gives 66669, so rescheduling one cup does not cancel another.
                                int notificationId = 66666 + type.ordinal();
                                cancelNotification(context, notificationId);
                                scheduleNotification(context, cupEnd, notificationId, PromoTexts.PromoType.fromCountry(type));
                            }
                        }

                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    public static void scheduleSecondChance(final Context context, final long time) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = context.getSharedPreferences("com.dorrevo.bikerace.worldcup.localnotification", Context.MODE_PRIVATE);

                    // time must be positive, in the future and different from the stored "nuc"
                    // value; unlike the cup ids, id 22222 is not cancelled first.
                    if (AppRemoteConfig.getInstance().isWorldCupNotificationEnabled() && time > 0 && prefs.getLong("nuc", 0) != time && time > NtpTime.currentTime().getTime()) {
                        scheduleNotification(context, time, 22222, PromoTexts.PromoType.SECOND_CHANCE);
                        prefs.edit().putLong("nuc", time).apply();
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    public static void cancelSecondChance(final Context context) {
        // Uses the same id as scheduleSecondChance, so it removes that pending notification.
        cancelNotification(context, 22222);
    }

    private static void scheduleNotification(Context context, long time, int notificationId, PromoTexts.PromoType promoType) {
        // The absolute time becomes a delay from NTP now, e.g. a time 10,000 ms ahead gives a
        // 10,000 ms delay; a delay of zero or less, or a null text, schedules nothing.
        long notificationTimeDelta = time - NtpTime.currentTime().getTime();
        String notificationText = getNotificationText(context, promoType.ordinal());

        if (notificationTimeDelta > 0 && notificationText != null) {
            LocalNotifications.scheduleNotification(notificationId, notificationText, notificationTimeDelta);
        }
    }

    private static void cancelNotification(Context context, int notificationId) {
        LocalNotifications.cancelNotification(notificationId);
    }

    /**
     * Takes an ordinal and maps it back to a PromoType; an ordinal outside the enum, an inactive
     * World Cup, or a country promo during a special event time all give null.
     */
    private static String getNotificationText(Context context, int promo) {
        if (promo < 0 || promo >= PromoTexts.PromoType.values().length) {
            return null;
        }

        String promoText = null;

        PromoTexts.PromoType promoType = PromoTexts.PromoType.values()[promo];
        AppRemoteConfig remoteConfig = AppRemoteConfig.getInstance();
        long now = NtpTime.currentTime().getTime();

        if (WorldCupManager.getInstance().isWorldCupActive()) {
            if (promoType == PromoTexts.PromoType.LASTDAY_BIKEPROMO) {
                // Last-day and July 4 texts use the enum's country, which is WORLDCUP_USA for
                // both.
                promoText = PromoTexts.getBikePromoText(context, promoType.getCountry());
            } else if (promoType == PromoTexts.PromoType.JULY_4) {
                promoText = PromoTexts.getJulyFourPromoText(context, promoType.getCountry());
            } else if(promoType == PromoTexts.PromoType.SECOND_CHANCE){
                promoText = AppRemoteConfig.getInstance().getSecondChanceMessage();
            } else {
                if (!CupEvents.isSpecialEventTime(now, remoteConfig)) {
                    // Country cup promos fall back to the alternate message and are suppressed
                    // while CupEvents reports a special event.
                    promoText = PromoTexts.getAlternatePromoText(context, promoType.getCountry());
                }
            }
        }

        return promoText;
    }
}
