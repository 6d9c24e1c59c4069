/*
 * Models one timed gift card with a start time, duration, denomination and state, and computes its
 * time left from the NtpTime clock. The constructor builds a map from the first product id of the
 * ghost, super and ultra bike types to a display name that depends on the denomination, and
 * markUsed checks against that map. State moves from UNUSED to USED only through markUsed, while
 * markExpired forces EXPIRED from any state. formatRemaining turns the end time into the countdown
 * string that the list and offer views redraw each second.
 */
package com.dorrevo.bikerace.giftcards;

import android.content.Context;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GiftCard
{
  private Map<String, String> productNames;
  private Context context;
  public long startTime;
  public long durationMillis;
  public GiftCardDenomination denomination;
  public GiftCardState state;

  public enum GiftCardState
  {
    UNUSED,
    USED,
    EXPIRED;

    /**
     * Maps a stored ordinal back to a state. An index outside 0..2, including a negative one,
     * throws inside the try, so the result stays USED; for example fromIndex(7) returns USED.
     */
    public static GiftCardState fromIndex(int state)
    {
      GiftCardState result = USED;
      try
      {
        result = GiftCardState.values()[state];
      }
      catch (Exception e)
      {
      }
      return result;
    }
  }

  public enum GiftCardDenomination
  {
    /**
     * The order of these constants sets their ordinals, which storage, notification ids and
     * fromIndex all rely on: FIVE_DOLLARS is 0 and TEN_DOLLARS is 1.
     */
    FIVE_DOLLARS(5, R.drawable.gift_sbucks, R.drawable.gift_sbuckssmall),
    TEN_DOLLARS(10, R.drawable.gift_ssbucks, R.drawable.gift_ssbuckssmall);

    private final int value;
    private final int iconResId;
    private final int smallIconResId;

    GiftCardDenomination(int value, int iconResId, int smallIconResId)
    {
      this.value = value;
      this.iconResId = iconResId;
      this.smallIconResId = smallIconResId;
    }

    /**
     * Uses the same fallback as the state lookup, but an out-of-range index yields FIVE_DOLLARS.
     */
    public static GiftCardDenomination fromIndex(int index)
    {
      GiftCardDenomination result = FIVE_DOLLARS;
      try
      {
        result = GiftCardDenomination.values()[index];
      }
      catch (Exception e)
      {
      }
      return result;
    }

    public int getValue()
    {
      return value;
    }

    public int getIconResId()
    {
      return iconResId;
    }

    public int getSmallIconResId()
    {
      return smallIconResId;
    }
  }

  public GiftCard(long createdTime, GiftCardState state, long durationMillis,
                  GiftCardDenomination denomination, Context context)
  {
    this.startTime = createdTime;
    this.denomination = denomination;
    this.state = state;
    this.durationMillis = durationMillis;
    this.context = context;
    initProductNames();
  }

  /**
   * Matches against the display names, which are the map's values, not the product ids, so passing
   * an id leaves the card unchanged. A card that is already USED or EXPIRED is never changed here.
   */
  public void markUsed(String productName)
  {
    if (this.state == GiftCardState.UNUSED && productNames.containsValue(productName) )
      this.state = GiftCardState.USED;
  }

  public void markExpired()
  {
    this.state = GiftCardState.EXPIRED;
  }

  public int getIconResId()
  {
    return denomination.getIconResId();
  }

  public int getSmallIconResId()
  {
    return denomination.getSmallIconResId();
  }

  public boolean isUnused()
  {
    return this.state == GiftCardState.UNUSED;
  }

  public String getProductName(String productId)
  {
    return productNames.get(productId);
  }

  public long getEndTime()
  {
    return this.startTime + this.durationMillis;
  }

  /**
   * Becomes negative once the end time has passed; the views stop their tickers when this is no
   * longer positive.
   */
  public long getRemainingMillis()
  {
    return getEndTime() - NtpTime.currentTime().getTime();
  }

  public String getRemainingText()
  {
    return GiftCard.formatRemaining(getEndTime());
  }

  /**
   * Any denomination other than FIVE_DOLLARS takes the ten-dollar strings. If two bike types share
   * a first id, the later put overwrites the earlier name.
   */
  private void initProductNames()
  {
    productNames = new HashMap<String, String>();
    String ghostProductId = BikeType.GHOST.getFirstId(context);
    String superProductId = BikeType.SUPER.getFirstId(context);
    String ultraProductId = BikeType.ULTRA.getFirstId(context);

    String ghostFriendlyName;
    String superFriendlyName;
    String ultraFriendlyName;
    if (denomination == GiftCardDenomination.FIVE_DOLLARS){
      ghostFriendlyName = context.getResources().getString(R.string.Shop_Item_BikeGhostID_GiftCard5);
      superFriendlyName = context.getResources().getString(R.string.Shop_Item_BikeSuperID_GiftCard5);
      ultraFriendlyName = context.getResources().getString(R.string.Shop_Item_BikeUltraID_GiftCard5);
    }else{
      ghostFriendlyName = context.getResources().getString(R.string.Shop_Item_BikeGhostID_GiftCard10);
      superFriendlyName = context.getResources().getString(R.string.Shop_Item_BikeSuperID_GiftCard10);
      ultraFriendlyName = context.getResources().getString(R.string.Shop_Item_BikeUltraID_GiftCard10);
    }
    productNames.put(ghostProductId, ghostFriendlyName);
    productNames.put(superProductId, superFriendlyName);
    productNames.put(ultraProductId, ultraFriendlyName);
  }

  /**
   * Splits the time left into days, hours, minutes and seconds and drops leading zero units. For
   * example, 90,061,000 ms gives 1d (86,400,000), leaving 3,661,000 for 1h, then 61,000 for 1m and
   * 1,000 for 1s, so the text is "1d 1h 1m 1s". Exactly zero ms prints "0s"; only a negative value
   * prints the padded expired text.
   */
  private static String formatRemaining(long end){
    long timeLeft = end - NtpTime.currentTime().getTime();
    String text;
    if (timeLeft < 0){
      text = " EXPIRED ";
    }else {
      long days = timeLeft / (1000 * 60 * 60 * 24);
      timeLeft = timeLeft - (1000 * 60 * 60 * 24) * days;
      long hours = timeLeft / (1000 * 60 * 60);
      timeLeft = timeLeft - (1000 * 60 * 60) * hours;
      long mins = timeLeft / (1000 * 60);
      timeLeft = timeLeft - (1000 * 60) * mins;
      long secs = timeLeft / 1000;
      if (days > 0)
        text = String.format(Locale.US, "%dd %dh %dm %ds", days, hours, mins, secs);
      else if (hours > 0)
        text = String.format(Locale.US, "%dh %dm %ds", hours, mins, secs);
      else if (mins > 0)
        text = String.format(Locale.US, "%dm %ds", mins, secs);
      else
        text = String.format(Locale.US, "%ds", secs);
    }
    return text;
  }
}
