/*
 * Schedules four kinds of local duel notifications, each under its own fixed id and with a
 * localized text, and cancelAll cancels those same four ids. Callers pass an absolute trigger time
 * in epoch milliseconds, which schedule turns into a delay from the current NTP-based time.
 */
package com.dorrevo.bikerace.duel;

import android.content.Context;

import com.dorrevo.bikerace.notifications.LocalNotifications;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.Date;

public class DuelNotificationScheduler {
  Context context;

  public DuelNotificationScheduler(Context context) {
    this.context = context;
  }

  public void scheduleFreeChest1(long triggerAt){
    schedule(71940772, context.getString(R.string.Duel_Notification_FreeChest1), triggerAt);
  }

  public void scheduleFreeChest2(long triggerAt){
    schedule(39760010, context.getString(R.string.Duel_Notification_FreeChest2), triggerAt);
  }

  public void scheduleVictoryChest(long triggerAt){
    schedule(64462622, context.getString(R.string.Duel_Notification_VictoryChest), triggerAt);
  }

  public void scheduleUpgradeReady(long triggerAt){
    schedule(36467691, context.getString(R.string.Duel_Notification_UpgradeReady), triggerAt);
  }

  public void cancelAll(){
    LocalNotifications.cancelNotification(71940772);
    LocalNotifications.cancelNotification(39760010);
    LocalNotifications.cancelNotification(64462622);
    LocalNotifications.cancelNotification(36467691);
  }

  /**
   * Example: a triggerAt 5000 ms after the current NTP time gives a timeout of 5000. A trigger
   * time equal to now or in the past gives 0 or less, and nothing is scheduled.
   */
  private void schedule(int id, String text, long triggerAt){
    Date date = NtpTime.currentTime();
    long now = date.getTime();
    long timeout = triggerAt - now;
    if(timeout > 0)
      LocalNotifications.scheduleNotification(id, text, timeout);
  }
}
