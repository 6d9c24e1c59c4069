/*
 * Drives the AchievementTracker from the Robolectric application through its listeners: progress
 * that completes a bike's achievement list is announced to a BikeEarnedListener once, pending
 * shares count when cleared, unlocked achievements reach an AchievementShowListener one at a time,
 * and a revoked achievement returns to zero. The tracker keeps its state between tests in the
 * process, so each test unregisters its listener at the end, and the show test first drains
 * notifications left queued by earlier tests.
 */
package com.dorrevo.bikerace.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrevo.bikerace.Bike.BikeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AchievementTrackerTest {

    @Test
    public void completingABikesAchievementsEarnsTheBikeOnce() {
        AchievementTracker tracker = AchievementTracker.getInstance(RuntimeEnvironment.getApplication());
        final List<BikeType> earned = new ArrayList<BikeType>();
        BikeEarnedListener listener = new BikeEarnedListener() {
            @Override
            public void onAchievementUnlocked(AchievementList achievements) {
                // bikeFor maps the completed list back to its bike, so each entry records which
                // bike an announcement names.
                earned.add(AchievementTracker.bikeFor(achievements));
            }
        };
        tracker.registerBikeEarnedListener(listener);

        // A first step of 4 does not complete the list: nothing is announced, and the current
        // value reads 4.
        tracker.increment("AchievBackFlipMulti", 4);
        assertTrue(earned.isEmpty());
        assertEquals(4, tracker.getAchievement("AchievBackFlipMulti").getCurrentValue());
        // Adding 20 brings the count to 24, which completes the acrobatic bike's list, so exactly
        // one announcement arrives.
        tracker.increment("AchievBackFlipMulti", 20);
        assertEquals(1, earned.size());
        assertEquals(BikeType.ACROBATIC, earned.get(0));

        // Further progress and an explicit unlock of an already unlocked achievement must not
        // announce the bike a second time, so the count stays 1.
        tracker.increment("AchievBackFlipMulti", 1);
        tracker.unlockAchievement("AchievBackFlipMulti");
        assertEquals(1, earned.size());
        tracker.unregisterListener(listener);
    }

    @Test
    public void aPendingShareCountsOnlyWhenItComesBack() {
        AchievementTracker tracker = AchievementTracker.getInstance(RuntimeEnvironment.getApplication());
        final List<BikeType> earned = new ArrayList<BikeType>();
        BikeEarnedListener listener = new BikeEarnedListener() {
            @Override
            public void onAchievementUnlocked(AchievementList achievements) {
                earned.add(AchievementTracker.bikeFor(achievements));
            }
        };
        // With nothing pending, clearing the SMS share is a no-op and leaves that achievement
        // locked.
        assertEquals(0, tracker.getPending("AchievCreateGameSMS").size());
        tracker.clearPending("AchievCreateGameSMS");
        assertFalse(tracker.getAchievement("AchievCreateGameSMS").isUnlocked());

        // Marking the COP list pending makes it show up under the SMS share, so clearing both SMS
        // and Email shares below completes COP's list while no listener is registered.
        tracker.achievementsFor(BikeType.COP).setPending(true);
        assertEquals(1, tracker.getPending("AchievCreateGameSMS").size());
        tracker.clearPending("AchievCreateGameSMS");
        tracker.clearPending("AchievCreateGameEmail");
        // Once both shares are cleared, no list is left waiting on the SMS share.
        assertTrue(tracker.findAchievements("AchievCreateGameSMS").isEmpty());

        tracker.registerBikeEarnedListener(listener);
        assertEquals("earned while nobody listened, announced on registering", 1, earned.size());
        assertEquals(BikeType.COP, earned.get(0));
        tracker.unregisterListener(listener);
    }

    @Test
    public void achievementsAreShownOneAtATime() {
        AchievementTracker tracker = AchievementTracker.getInstance(RuntimeEnvironment.getApplication());
        final List<String> shown = new ArrayList<String>();
        final List<AchievementExtras> open = new ArrayList<AchievementExtras>();
        AchievementShowListener listener = new AchievementShowListener() {
            @Override
            public void onAchievementShown(Achievement achievement, AchievementExtras extras) {
                shown.add(achievement.getId());
                open.add(extras);
            }
        };
        // Registering hands the listener any achievement queued earlier in the process, which is
        // why open may already hold entries here.
        tracker.registerAchievementShowListener(listener);
        // achievements unlocked earlier in this process wait in the queue: let them pass
        for (int i = 0; i < open.size(); i++) {
            // Each finished notification lets the next queued one show, which appends to open
            // during the loop; the index loop reads size afresh each pass and so drains them all,
            // where a for-each would throw ConcurrentModificationException.
            open.get(i).onNotificationFinished(null);
        }
        shown.clear();
        open.clear();
        tracker.unlockAchievement("UnlockSantaBike");
        tracker.unlockAchievement("AchievTournamentsTop1");
        // Two unlocks, but the second waits until the first notification reports it has finished.
        assertEquals(1, shown.size());
        open.get(0).onNotificationFinished(null);
        assertEquals(2, shown.size());
        assertEquals("AchievTournamentsTop1", shown.get(1));
        tracker.unregisterListener(listener);
    }

    @Test
    public void revokedAchievementStartsAgainAndBikesWithoutAchievementsHaveNone() {
        AchievementTracker tracker = AchievementTracker.getInstance(RuntimeEnvironment.getApplication());
        tracker.unlockAchievement("AchievGroupBike");
        // Revoking locks the achievement and resets its progress to 0.
        tracker.setAchieved(tracker.getAchievement("AchievGroupBike"), false);
        assertFalse(tracker.getAchievement("AchievGroupBike").isUnlocked());
        assertEquals(0, tracker.getAchievement("AchievGroupBike").getCurrentValue());
        // For a bike without achievements the static lookup gives null, while achievementsFor
        // gives an empty list.
        assertNull(AchievementTracker.getAchievementsFor(BikeType.REGULAR));
        assertTrue(tracker.achievementsFor(BikeType.REGULAR).getAchievements().isEmpty());
    }
}
