package com.dorrevo.bikerace.worldcup;

import android.content.Context;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.worldcup.views.WorldCupShopTabView;
import com.xinggang.motofree.R;

import java.util.Locale;

/**
 * Names, pictures and times of the World Cup: country and part names, flags, bike and part
 * images, shop tab texts, the countdown format, the boost tier and the July 4th event window.
 */
public final class CupEvents
{
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /** The chance multiplier of the current cup while the event runs, and outside it. */
    static final int BOOSTED_TIER = 2;
    static final int NORMAL_TIER = 1;

    private CupEvents()
    {
    }

    public static String getCountryName(Context context, Bike.BikeType bike)
    {
        int res = countryNameRes(bike);
        return res == 0 ? "" : context.getString(res);
    }

    /** The bike's display name, e.g. "Brazil Bike"; empty for a bike that is not a cup bike. */
    public static String getBikeName(Context context, Bike.BikeType bike)
    {
        int res = countryNameRes(bike);
        return res == 0 ? "" : context.getString(R.string.WorldCup_BikeName, context.getString(res));
    }

    public static String getCountrySubtitle(Context context, Bike.BikeType bike)
    {
        return countryNameRes(bike) == 0 ? "" : context.getString(R.string.WorldCup_CountrySubtitle);
    }

    private static int countryNameRes(Bike.BikeType bike)
    {
        if (bike == null)
            return 0;
        switch (bike)
        {
            case WORLDCUP_USA: return R.string.WorldCup_Country_USA;
            case WORLDCUP_ENGLAND: return R.string.WorldCup_Country_England;
            case WORLDCUP_NETHERLANDS: return R.string.WorldCup_Country_Netherlands;
            case WORLDCUP_AUSTRALIA: return R.string.WorldCup_Country_Australia;
            case WORLDCUP_FRANCE: return R.string.WorldCup_Country_France;
            case WORLDCUP_GERMANY: return R.string.WorldCup_Country_Germany;
            case WORLDCUP_BRAZIL: return R.string.WorldCup_Country_Brazil;
            case WORLDCUP_SPAIN: return R.string.WorldCup_Country_Spain;
            case WORLDCUP_JAPAN: return R.string.WorldCup_Country_Japan;
            case WORLDCUP_ARGENTINA: return R.string.WorldCup_Country_Argentina;
            case WORLDCUP_ITALY: return R.string.WorldCup_Country_Italy;
            case WORLDCUP_BELGIUM: return R.string.WorldCup_Country_Belgium;
            case WORLDCUP_MEXICO: return R.string.WorldCup_Country_Mexico;
            default: return 0;
        }
    }

    /** The flag of the bike's country (one placeholder picture serves every country). */
    public static int getFlagResource(Bike.BikeType bike)
    {
        return R.drawable.bandeira;
    }

    public static int getBikeImageResource(Bike.BikeType bike)
    {
        return bike.getDrawableRes();
    }

    /** The part's name alone, e.g. "Helmet". */
    public static String getPartName(Context context, CupItemKey part)
    {
        switch (part.getSlot())
        {
            case SUIT: return context.getString(R.string.WorldCup_Part_Suit);
            case HELMET: return context.getString(R.string.WorldCup_Part_Helmet);
            case FRONT: return context.getString(R.string.WorldCup_Part_Front);
            default: return context.getString(R.string.WorldCup_Part_Back);
        }
    }

    /** An owned part shows its bike's picture, a missing one the empty card. */
    public static int getPartImageResource(CupItemKey part, boolean unlocked)
    {
        return unlocked ? part.getCup().getDrawableRes() : R.drawable.wc_bg_bike_shop_big;
    }

    public static int getTabImageResource(WorldCupShopTabView.ShopTabType tabType)
    {
        switch (tabType)
        {
            case BIKES: return R.drawable.copa_usa01_final;
            case SLOT_ORDINARY: return R.drawable.wc_coins;
            default: return R.drawable.wc_gem2;
        }
    }

    public static String getTabName(Context context, WorldCupShopTabView.ShopTabType tabType)
    {
        switch (tabType)
        {
            case BIKES: return context.getString(R.string.WorldCupShop_Tab_Bikes);
            case SLOT_ORDINARY: return context.getString(R.string.WorldCupShop_Tab_SlotOrdinary);
            case SLOT_RARE: return context.getString(R.string.WorldCupShop_Tab_SlotRare);
            default: return context.getString(R.string.WorldCupShop_Tab_GemShop);
        }
    }

    /** The time left for the current cup's boosted chance, followed by a space. */
    public static String getChanceTimeText(long now)
    {
        WorldCupScheduler scheduler = WorldCupManager.getInstance().getScheduler();
        return formatTime(scheduler.getTimeToNextChange()) + " ";
    }

    /** A countdown: "2d 03:04:05" from one day on, "03:04:05" below; negative times read as 0. */
    public static String formatTime(long millis)
    {
        long left = Math.max(0, millis);
        long days = left / DAY;
        long hours = (left % DAY) / HOUR;
        long minutes = (left % HOUR) / MINUTE;
        long seconds = (left % MINUTE) / SECOND;
        if (days > 0)
        {
            return String.format(Locale.US, "%dd %02d:%02d:%02d", days, hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * The chance multiplier of the current cup's parts at the given time: BOOSTED_TIER while the
     * World Cup runs (not disabled, end time not passed), NORMAL_TIER otherwise.
     */
    public static int getTier(long time)
    {
        AppRemoteConfig config = configOrNull();
        if (config != null && !config.isWorldCupDisabled() && time < config.getWorldCupEndTime())
        {
            return BOOSTED_TIER;
        }
        return NORMAL_TIER;
    }

    /** Start of the remote July 4th event; 0 when the event is switched off. */
    public static long getJuly4Time()
    {
        AppRemoteConfig config = configOrNull();
        return config == null || config.isJulyFourthDisabled() ? 0 : config.getJulyFourthStartTime();
    }

    /** The remote config, or null while it is not initialised. */
    static AppRemoteConfig configOrNull()
    {
        try
        {
            return AppRemoteConfig.getInstance();
        }
        catch (IllegalStateException notInitialised)
        {
            return null;
        }
    }

    /** True within the remote July 4th window [start, end) unless the event is switched off. */
    public static boolean isSpecialEventTime(long time, AppRemoteConfig config)
    {
        return config != null
                && !config.isJulyFourthDisabled()
                && time >= config.getJulyFourthStartTime()
                && time < config.getJulyFourthEndTime();
    }
}
