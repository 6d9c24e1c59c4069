/*
 * Schedules and cancels local notifications for gift cards that are expiring or have been earned,
 * using one fixed id per kind and denomination. Each id is a base plus the denomination ordinal:
 * five dollars uses 476859 and 10294, and ten dollars uses 476860 and 10295.
 */
package com.dorrevo.bikerace.giftcards;

import android.content.Context;

import com.dorrevo.bikerace.notifications.LocalNotifications;
import com.xinggang.motofree.R;

public class GiftCardNotifier
{
  public static int expireIdBase = 476859;
  public static int earnedIdBase = 10294;
  Context context;

  public GiftCardNotifier(Context context)
  {
    this.context = context;
  }

  public void scheduleExpireNotification(GiftCard.GiftCardDenomination denomination, long when)
  {
    // A time of zero or less skips scheduling.
    if (when > 0)
    {
      String message = context.getString(R.string.Gift_Card_Notification_Expire, denomination.getValue());
      LocalNotifications.scheduleNotification(expireIdBase + denomination.ordinal(), message, when);
    }
  }

  public void scheduleEarnedNotification(GiftCard.GiftCardDenomination denomination, long when)
  {
    if (when > 0)
    {
      String message = context.getString(R.string.Gift_Card_Notification_Earned, denomination.getValue());
      LocalNotifications.scheduleNotification(earnedIdBase + denomination.ordinal(), message, when);
    }
  }

  /**
   * Cancels all four ids, whether or not any of them were scheduled.
   */
  public void cancelNotifications()
  {
    LocalNotifications.cancelNotification(expireIdBase + GiftCard.GiftCardDenomination.FIVE_DOLLARS.ordinal());
    LocalNotifications.cancelNotification(expireIdBase + GiftCard.GiftCardDenomination.TEN_DOLLARS.ordinal());
    LocalNotifications.cancelNotification(earnedIdBase + GiftCard.GiftCardDenomination.FIVE_DOLLARS.ordinal());
    LocalNotifications.cancelNotification(earnedIdBase + GiftCard.GiftCardDenomination.TEN_DOLLARS.ordinal());
  }
}
