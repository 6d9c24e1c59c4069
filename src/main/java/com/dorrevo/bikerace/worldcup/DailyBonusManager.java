package com.dorrevo.bikerace.worldcup;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.clock.NtpTime;

import java.util.TimeZone;

/**
 * The five-day daily bonus of the World Cup shop. One bonus can be collected per calendar day
 * (local time, NTP clock). Collecting on consecutive days walks the streak from day 1 to day 5;
 * a missed day, or a collect after day 5, starts again at day 1. Each day grants its coins and
 * gems to GameProgress.
 */
public class DailyBonusManager
{
    public static final int DAYS = 5;

    /** Coins and gems of days 1..5. */
    private static final int[] COINS = { 100, 200, 0, 500, 0 };
    private static final int[] GEMS = { 0, 0, 1, 0, 3 };

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String PREFS = "com.dorrevo.bikerace.worldcup.dailybonus";
    private static final String KEY_LAST_DAY = "last_day";
    private static final String KEY_STREAK = "streak";

    private final SharedPreferences prefs;
    private final GameProgress progress;

    DailyBonusManager(Context context, GameProgress progress)
    {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.progress = progress;
    }

    /** The current time in ms; NTP time. */
    protected long now()
    {
        return NtpTime.currentTime().getTime();
    }

    private long today()
    {
        long time = now();
        return (time + TimeZone.getDefault().getOffset(time)) / DAY_MS;
    }

    /**
     * The days collected in the running streak (0..5). A streak is broken once a day passes
     * without a collect, and a finished streak (5) counts as 0 from the next day on.
     */
    public synchronized int getCurrentDay()
    {
        long lastDay = prefs.getLong(KEY_LAST_DAY, Long.MIN_VALUE);
        int streak = prefs.getInt(KEY_STREAK, 0);
        long today = today();
        if (lastDay == today)
        {
            return streak;
        }
        if (lastDay == today - 1 && streak < DAYS)
        {
            return streak;
        }
        return 0;
    }

    /** True while today's bonus has not been collected. */
    public synchronized boolean isBonusAvailable()
    {
        return prefs.getLong(KEY_LAST_DAY, Long.MIN_VALUE) != today();
    }

    /**
     * Collects today's bonus: grants the coins and gems of the next streak day and returns that
     * day (1..5); returns 0 and grants nothing when today's bonus was already collected.
     */
    public synchronized int collectBonus()
    {
        if (!isBonusAvailable())
        {
            return 0;
        }
        int day = getCurrentDay() + 1;
        prefs.edit().putLong(KEY_LAST_DAY, today()).putInt(KEY_STREAK, day).commit();
        if (progress != null)
        {
            if (getRewardCoins(day) > 0)
                progress.addCoins(getRewardCoins(day));
            if (getRewardGems(day) > 0)
                progress.addPurchasedGems(getRewardGems(day));
        }
        return day;
    }

    public static int getRewardCoins(int day)
    {
        return day >= 1 && day <= DAYS ? COINS[day - 1] : 0;
    }

    public static int getRewardGems(int day)
    {
        return day >= 1 && day <= DAYS ? GEMS[day - 1] : 0;
    }
}
