/*
 * Checks the daily bonus streak against a clock the test controls. collectBonus returns the streak
 * day it earned, or 0 when today's bonus is already taken. getCurrentDay reports the day last
 * collected, and 0 once the streak lapses or completes.
 */
package com.dorrevo.bikerace.worldcup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** The daily bonus is collected once a day, in a streak of five days. */
@RunWith(RobolectricTestRunner.class)
public class DailyBonusManagerTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private long now;
    private DailyBonusManager bonus;

    @Before
    public void setUp() {
        // UTC fixes the day boundaries at midnight, so the hour offsets below cross them exactly
        // where the comments say.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        now = 1000 * DAY + 10 * 60 * 60 * 1000L; // 10:00 of some day
        // Overriding now() lets each test move time by changing the field.
        bonus = new DailyBonusManager(RuntimeEnvironment.getApplication(), null) {
            @Override
            protected long now() {
                return now;
            }
        };
    }

    @Test
    public void oneBonusADay() {
        assertTrue(bonus.isBonusAvailable());
        assertEquals(0, bonus.getCurrentDay());

        assertEquals(1, bonus.collectBonus());
        assertFalse(bonus.isBonusAvailable());
        now += 13 * 60 * 60 * 1000L; // 23:00, same day
        assertEquals(0, bonus.collectBonus());
        assertEquals(1, bonus.getCurrentDay());

        // From 23:00, two hours reach 01:00 of the next day, so a new bonus is open and the streak
        // goes on to day 2.
        now += 2 * 60 * 60 * 1000L; // 01:00 next day
        assertTrue(bonus.isBonusAvailable());
        assertEquals(2, bonus.collectBonus());
    }

    @Test
    public void aMissedDayStartsTheStreakAgain() {
        bonus.collectBonus();
        now += DAY;
        bonus.collectBonus();
        // Two days later, the day in between was missed, so the streak resets and the next
        // collection is day 1 again.
        now += 2 * DAY;
        assertEquals(0, bonus.getCurrentDay());
        assertEquals(1, bonus.collectBonus());
    }

    @Test
    public void afterTheFifthDayTheStreakStartsAgain() {
        for (int day = 1; day <= DailyBonusManager.DAYS; day++) {
            assertEquals(day, bonus.collectBonus());
            now += DAY;
        }
        assertEquals(0, bonus.getCurrentDay());
        assertEquals(1, bonus.collectBonus());
        assertTrue(DailyBonusManager.getRewardCoins(1) + DailyBonusManager.getRewardGems(1) > 0);
        // Day 6 lies past the five-day streak and pays no coins.
        assertEquals(0, DailyBonusManager.getRewardCoins(6));
    }
}
