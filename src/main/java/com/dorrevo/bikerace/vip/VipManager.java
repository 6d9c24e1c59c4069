/*
 * Tracks a VIP subscription and decides when its offer and promo may be shown. State lives in
 * private SharedPreferences as encrypted strings: the expiration time, the last time the offer was
 * shown and a dismiss counter, each read and written as a long through storeLong and loadLong.
 * Decisions combine that state with remote config values, the current NTP time and subscription
 * prices from the billing manager. The offer and promo checks stay false until loadPrices has run.
 * init must be called before getInstance, which throws otherwise.
 */
package com.dorrevo.bikerace.vip;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.ProductInfo;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.text.EncryptedPrefs;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import javax.crypto.spec.SecretKeySpec;

public class VipManager {
  private static VipManager instance = null;

  /**
   * Product resource ids; loadPrices fills prices in this order, and getFormattedPrice0, 1 and 2
   * read indexes 0, 1 and 2.
   */
  public static final int subscriptionIds[] = {
      R.string.Shop_Item_Subscription0_ID, R.string.Shop_Item_Subscription1_ID,
      R.string.Shop_Item_Subscription2_ID};

  private SharedPreferences prefs = null;
  private AppRemoteConfig remoteConfig = null;
  /**
   * Static, so it is set by the single instance's constructor and shared by every storeLong and
   * loadLong call.
   */
  private static SecretKeySpec secretKey;
  private String[] prices = null;

  private VipManager(Context context) {
    prefs = context.getSharedPreferences("com.dorrevo.bikerace.vip", 0);
    remoteConfig = AppRemoteConfig.getInstance();

    // Key used to encrypt the values stored in the preferences.
    VipManager.secretKey = EncryptedPrefs.getKey(prefs, "VQFBR");
  }

  public static VipManager getInstance() {
    synchronized (VipManager.class) {
      if (instance == null) {
        throw new IllegalStateException("Call init() first");
      }
      return instance;
    }
  }

  public static void init(Context context) {
    synchronized (VipManager.class) {
      if (instance == null) {
        instance = new VipManager(context);
      }
    }
  }

  public void setExpirationTime(long expirationTime) {
    Log.d("VipManager", "setExpirationTime: " + expirationTime);
    storeLong("CFYWG", expirationTime);
  }

  public void loadPrices(Context context, BillingManager billingManager) {
    // Replaces any earlier array. A slot stays null if the product is missing or the lookup
    // throws, and hasPrices is true from here on even if every slot is null.
    prices = new String[subscriptionIds.length];
    for (int i = 0; i < subscriptionIds.length; i++) {
      try {
        ProductInfo pi = billingManager.getProduct(context.getString(subscriptionIds[i]));
        if (pi != null) {
          prices[i] = pi.getPrice();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        prices[i] = null;
      }
    }
  }

  public boolean hasPrices() {
    return prices != null;
  }

  public boolean isPremiumType(Bike.BikeType bikeType) {
    // Premium means a basic type other than REGULAR; null is never premium.
    return bikeType != null && bikeType != Bike.BikeType.REGULAR && bikeType.isBasic();
  }

  public boolean isVipEnabled() {
    return remoteConfig.isVipEnabled();
  }

  public boolean isSubscriber() {
    boolean result = false;
    // A missing or unreadable expiration loads as 0, which never counts as subscribed. Example:
    // with an expiration of 1,000,000 ms and a current time of 999,000, dt is 1,000, so the result
    // is true; at 1,000,000 dt is 0 and the result is false.
    long expirationTime = loadLong("CFYWG", 0);
    long dt = expirationTime - NtpTime.currentTime().getTime();

    if (expirationTime > 0 && dt > 0) {
      result = true;
    }

    Log.d("VipManager", "isSubscriber: " + result + "; expirationTime: " + expirationTime + "; dt: " + dt);
    return result;
  }

  public boolean isOfferDue() {
    boolean result = false;

    if (prices != null && isVipEnabled() && !isSubscriber()) {
      long lastTimeShown = loadLong("OIRII", 0);
      long intervalBetweenDisplays = remoteConfig.getVipOfferInterval();
      // The interval is compared with a difference of epoch milliseconds, so it is used as
      // milliseconds. With nothing stored, lastTimeShown is 0 and the offer is due at once.
      if (NtpTime.currentTime().getTime() - lastTimeShown >= intervalBetweenDisplays) {
        result = true;
      }
    }

    return result;
  }

  public void setLastShownTime(long time) {
    long previousTime = loadLong("OIRII", 0);
    // Only moves forward, so an older or equal time never overwrites a later one.
    if(time > previousTime) {
      storeLong("OIRII", time);
    }
  }

  public boolean shouldShowPromo() {
    boolean result = false;
    if (prices != null && isVipEnabled() && !isSubscriber()) {
      long dismissCount = loadLong("BPEAB", 0);
      // Strictly greater: with a limit of 3 the count must reach 4 before this is true.
      if (dismissCount > remoteConfig.getVipPromoDismissLimit()) {
        result = true;
      }
    }
    return result;
  }

  public void incrementDismissCount() {
    long dismissCount = loadLong("BPEAB", 0);
    ++dismissCount;
    storeLong("BPEAB", dismissCount);
  }

  public void resetDismissCount() {
    storeLong("BPEAB", 0);
  }

  public void downgradeExpiredSubscriber() {
    GameProgress progress = GameProgress.getInstance();
    Bike.BikeType currentBike = progress.getCurrentBike();
    // Switches to REGULAR only when the current bike is premium, marked available, and no
    // subscription is active.
    if (isPremiumType(currentBike) && progress.isBikeAvailable(currentBike) && !isSubscriber()) {
      progress.setCurrentBike(Bike.BikeType.REGULAR);
    }
  }

  public String getPromoTitle() {
    return remoteConfig.getVipPromoTitle();
  }

  public String getPromoText() {
    return remoteConfig.getVipPromoText();
  }

  /**
   * Requires loadPrices to have run first, since prices is indexed directly.
   */
  public String getFormattedPrice0() {
    return formatMessage(remoteConfig.getVipPriceMessage0(), prices[0]);
  }

  public String getFormattedPrice1() {
    return formatMessage(remoteConfig.getVipPriceMessage1(), prices[1]);
  }

  public String getFormattedPrice2() {
    return formatMessage(remoteConfig.getVipPriceMessage2(), prices[2]);
  }

  private String formatMessage(String msg, String price) {
    if (msg == null || msg.isEmpty()) {
      return "";
    }
    // A missing price still formats the message, filling its placeholder with an empty string.
    if (price == null || price.isEmpty()) {
      return String.format(msg, "");
    } else {
      return String.format(msg, price);
    }
  }

  private void storeLong(String key, long value) {
    // Stored as decimal text, encrypted with the shared key.
    EncryptedPrefs.putEncrypted(prefs, secretKey, key, "" + value);
  }

  private long loadLong(String key, long defaultValue) {
    String string = EncryptedPrefs.getDecrypted(prefs, secretKey, key);
    // A missing or non-numeric decrypted value falls back to defaultValue, since Long.parseLong
    // throws for null or bad text.
    try {
      long result = Long.parseLong(string);
      return result;
    } catch (Exception e) {

    }
    return defaultValue;
  }
}
