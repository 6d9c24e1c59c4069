/*
 * Drives the test-drive manager's states with a clock the test controls. Setup locks every bike
 * but SUPER and gives the manager a time source that returns the test's own value, so each step
 * only moves that value and reads the state again. One test walks a whole day: a trial, the pause
 * between trials, a second trial and then the wait for the next day. The other checks that turning
 * the bike off does not stop the trial clock.
 */
package com.dorrevo.bikerace.testdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrevo.bikerace.Bike.BikeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TestDriveManagerTest {
    private long now;
    private TestDriveManager manager;

    @Before
    public void setUp() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MAY, 10, 9, 0, 0);
        now = c.getTimeInMillis();
        // With every bike except SUPER locked, the test expects ULTRA to be chosen as the trial
        // bike.
        manager = new TestDriveManager() {
            @Override
            boolean isLocked(BikeType b) {
                return b != BikeType.SUPER;
            }
        };
        // Set before init so the controlled clock is already in place when the manager is started.
        manager.time = new TestDriveManager.TimeSource() {
            @Override
            public long now() {
                return now;
            }
        };
        manager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void videoStartsATrialOfTheFirstLockedBikeThenIntervalThenNextDay() {
        assertEquals(BikeType.ULTRA, manager.getCurrentBike());
        assertEquals(TestDriveManager.TestDriveState.NOT_STARTED, manager.getState());

        manager.reset();
        assertEquals(TestDriveManager.TestDriveState.ACTIVE, manager.getState());
        assertTrue(manager.isEnabled());
        now += 10 * 60 * 1000L;
        // Ten minutes into the trial, 20 minutes remain, so the test expects a trial of 30
        // minutes.
        assertEquals(20 * 60 * 1000L, manager.getActiveCountdown());

        now += 20 * 60 * 1000L;
        assertEquals(TestDriveManager.TestDriveState.BETWEEN_INTERVALS, manager.getState());
        assertFalse(manager.isEnabled());
        manager.reset();
        // A reset while between trials must not start a new trial.
        assertEquals("no new trial during the interval", TestDriveManager.TestDriveState.BETWEEN_INTERVALS, manager.getState());

        now += TestDriveManager.TRIAL_INTERVAL;
        assertEquals(TestDriveManager.TestDriveState.NOT_STARTED, manager.getState());
        manager.reset();
        now += TestDriveManager.TRIAL_DURATION;
        // After the second trial of the day, the manager waits for the next day instead of
        // offering another trial.
        assertEquals(TestDriveManager.TestDriveState.WAITING_NEXT_DAY, manager.getState());

        now += 24 * 60 * 60 * 1000L;
        assertEquals(TestDriveManager.TestDriveState.NOT_STARTED, manager.getState());
    }

    @Test
    public void switchingTheBikeOffKeepsTheTrialClockRunningAndTheStateIsKept() {
        manager.reset();
        // Stopping only turns off using the bike; the trial stays active and its time keeps
        // running.
        manager.stopTrial();
        assertFalse(manager.isEnabled());
        assertTrue(manager.isTrialActive());
        manager.startVideoTrial();
        assertTrue(manager.isEnabled());

        manager.pause();
        // A pause followed by a resume must keep the state and the trial bike.
        manager.resume();
        assertEquals(TestDriveManager.TestDriveState.ACTIVE, manager.getState());
        assertEquals(BikeType.ULTRA, manager.getCurrentBike());
    }
}
