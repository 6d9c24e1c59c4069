/*
 * Writes the World Cup's stored trial schedule, builds a manager from the fallback and persistent
 * timers, and checks whether the cup is open and whether a second chance is waiting to be
 * announced. The remote config is read from seeded preferences rather than fetched, so each test
 * only varies the schedule.
 */
package com.dorrevo.bikerace.worldcup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.GameProgress;
import com.eldatec.libs.remoteconfig.RemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

/**
 * The second chance: a player past the first trial window gets the World Cup again in a second
 * window, and the main menu announces it once.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondChanceTest {

    private static final long HOUR = 60 * 60 * 1000L;
    private Context context;
    private AppRemoteConfig config;

    @Before
    public void setUp() throws Exception {
        // The JSON is written before the config below is built, so that config starts from it.
        context = RuntimeEnvironment.getApplication();
        // The trial is on for everyone; the event itself is off.
        context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
                .putString("json", "{\"world_cup_trial_enabled\":true,\"world_cup_trial_min_stars\":-1,\"world_cup_disabled\":true}")
                .commit();
        // The constructor is not accessible, so reflection builds a config on the seeded
        // preferences instead of using the shared instance.
        Constructor<AppRemoteConfig> constructor = AppRemoteConfig.class.getDeclaredConstructor(RemoteConfig.class);
        constructor.setAccessible(true);
        config = constructor.newInstance(new RemoteConfig(context, null, false));
        AnalyticsTracker.getInstance().incrementAppOpenCount();
    }

    /** The stored trial schedule: install time, first trial, gap, second trial (all relative to now). */
    private void installedAgo(long ago, long firstTrial, long gap, long secondTrial, int timesAvailable) {
        context.getSharedPreferences("wtnu", 0).edit()
                .putBoolean("me", true)
                .putLong("in", System.currentTimeMillis() - ago)
                .putLong("ftd", firstTrial)
                .putLong("id", gap)
                .putLong("std", secondTrial)
                .putInt("ac", timesAvailable)
                .putBoolean("cs", false)
                .commit();
    }

    private WorldCupManager manager() {
        GameProgress progress = GameProgress.getInstance();
        // The persistent timer wraps the fallback event state, and the manager receives both along
        // with an empty catalog.
        ChainedTimer event = new WorldCupFallbackState(context, config, progress);
        ChainedTimer timer = new WorldCupPersistentState(context, progress, config, AnalyticsTracker.getInstance(), event);
        return new WorldCupManager(progress, timer, event, new CupCatalog(null), null, 0L);
    }

    @Test
    public void theSecondWindowIsAnnouncedOnce() {
        // Installed 3 h ago, with a 1 h first window, a 1 h gap and a 2 h second window: the
        // second window runs from hour 2 to hour 4, so now (hour 3) is inside it with at most 1 h
        // left.
        installedAgo(3 * HOUR, HOUR, HOUR, 2 * HOUR, 1);
        WorldCupManager manager = manager();

        assertTrue(manager.isWorldCupActive());
        assertTrue(manager.hasPendingExtraChance());
        manager.clearPendingExtraChance();
        assertFalse(manager.hasPendingExtraChance());
        assertTrue(manager.isWorldCupActive());
        assertTrue(manager.getRemainingTime() > 0 && manager.getRemainingTime() <= HOUR);
    }

    @Test
    public void betweenTheWindowsTheWorldCupIsClosed() {
        // Installed 2 h ago, with a 1 h first window and a 2 h gap: the second window opens at
        // hour 3, so now falls in the gap.
        installedAgo(2 * HOUR, HOUR, 2 * HOUR, HOUR, 1);
        WorldCupManager manager = manager();

        assertFalse(manager.isWorldCupActive());
        assertFalse(manager.hasPendingExtraChance());
    }

    @Test
    public void theFirstWindowIsNoSecondChance() {
        // Half an hour after install, the 1 h first window is still open, and that does not count
        // as a second chance.
        installedAgo(HOUR / 2, HOUR, HOUR, HOUR, 0);
        WorldCupManager manager = manager();

        assertTrue(manager.isWorldCupActive());
        assertFalse(manager.hasPendingExtraChance());
    }
}
