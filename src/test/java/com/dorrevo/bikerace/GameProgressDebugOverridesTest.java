package com.dorrevo.bikerace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** Faked stars, gems and coins hold only in debug builds; this build is a release build. */
public class GameProgressDebugOverridesTest {

    @After
    public void tearDown() {
        System.clearProperty("bikerace.debug.FAKE_NUM_STARS");
    }

    @Test
    public void aReleaseBuildNeverFakesStars() {
        System.setProperty("bikerace.debug.FAKE_NUM_STARS", "300");

        assertFalse(BuildFlags.isDebug());
        assertFalse(DebugOverrides.isOverridden(DebugOverrides.DebugKey.FAKE_NUM_STARS));
        assertEquals(0, DebugOverrides.getOverrideValue(DebugOverrides.DebugKey.FAKE_NUM_STARS));
    }
}
