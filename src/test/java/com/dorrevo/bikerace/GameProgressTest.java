package com.dorrevo.bikerace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The saved progress as the game uses it. GameProgress is a singleton that lives for the whole
 * run, so each test works on worlds of its own. Its method names don't say what their data is:
 * isLevelUnlocked answers true for a world that is still locked, and
 * clearLevelFlag opens a world.
 */
@RunWith(RobolectricTestRunner.class)
public class GameProgressTest {
    private GameProgress progress;

    @Before
    public void setUp() {
        progress = GameProgress.getInstance();
    }

    @Test
    public void aLockedWorldStaysLockedWhileOtherWorldsGainStars() {
        assertTrue("world 5 starts locked", progress.isLevelUnlocked(5));

        progress.updateBikeScore(2, 1, 3, true);
        progress.updateBikeScore(2, 2, 3, true);

        assertTrue("world 5 is still locked", progress.isLevelUnlocked(5));
        progress.reloadAll();
        assertTrue("world 5 is still locked after a reload", progress.isLevelUnlocked(5));
    }

    @Test
    public void theFirstWorldIsOpenAndAnOpenedWorldStaysOpen() {
        assertEquals(false, progress.isLevelUnlocked(1));

        progress.clearLevelFlag(6);

        assertEquals(false, progress.isLevelUnlocked(6));
    }

    @Test
    public void aLevelCountsItsBestStarsOnce() {
        int before = progress.getTotalStars();

        progress.updateBikeScore(3, 1, 2, false);
        progress.updateBikeScore(3, 1, 3, false);
        progress.updateBikeScore(3, 1, 1, false);
        progress.updateBikeScore(3, 2, 3, false);

        assertEquals(6, progress.getStarsForLevel(3));
        assertEquals(before + 6, progress.getTotalStars());
    }

    @Test
    public void withBlankKeyNamesALockedBikeIsNeverTheCurrentOne() {
        // the current bike shares its slot with coins, gems and the player's name
        Bike.BikeType locked = Bike.BikeType.GHOST;
        assertTrue("GHOST is locked", progress.isBikeAvailable(locked));

        progress.setCurrentBike(locked);

        assertNotEquals(locked, progress.getCurrentBike());
    }

    @Test
    public void spendingGemsNeverRaisesTheBalanceAndSettingsDontMakeAPayingUser() {
        int gems = progress.getGems();

        progress.addSpentGems(10);
        progress.setVibrationEnabled(false);
        progress.setAutoPause(false);

        assertTrue(progress.getGems() <= gems);
        assertTrue("still a free user", progress.isTrialActive());
    }
}
