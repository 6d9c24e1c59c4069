/*
 * Builds each classic world's levels and checks their tracks: segments join end to start, the
 * first board is level, and the last segment ends at the finish line, which lies to the right of
 * the start. It also checks star ratings against a level's time limits.
 */
package com.dorrevo.bikerace.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrevo.bikerace.Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorldRegistryTest {

    @Test
    public void eachLevelHasStartAndFinishThatItsTrackJoins() {
        Context context = RuntimeEnvironment.getApplication();
        // The -1 marks that no world has been read yet, so only the first world's count is stored
        // below.
        float firstSegments = -1;
        float lastSegments = 0;
        for (int world : WorldRegistry.classicLevelIds) {
            Level level = WorldRegistry.createLevel(world, context);
            for (int i = 0; i < FloatTable.LEVELS_PER_WORLD; i++) {
                Track track = level.getLevel(i).getTrack();
                Board start = track.getFirstSegment();
                for (int s = 1; s < track.getSegmentCount(); s++) {
                    assertTrue("world " + world + " level " + i + " gap at " + s, track.getSegment(s - 1).end.isEqualTo(track.getSegment(s).start));
                }
                assertEquals(start.end.y, start.start.y, 0);
                assertEquals(track.getLastSegment().end.x, level.getLevel(i).getFinishX(), 0);
                assertTrue(level.getLevel(i).getFinishX() > start.start.x);
            }
            // Level 7 of each world is compared, so after the loop this holds the last world's
            // count.
            lastSegments = level.getLevel(7).getTrack().getSegmentCount();
            if (firstSegments < 0) {
                firstSegments = lastSegments;
            }
        }
        assertTrue("the last world is no harder than the first", lastSegments > firstSegments * 3);
    }

    @Test
    public void starsFollowTheTimeLimits() {
        FloatTable level = World1Levels.getLevels()[0];
        float[] limits = level.getStarTimes();
        // A time equal to the first limit earns three stars, and a hundredth more drops it to two;
        // at the third limit one star remains, and beyond it none.
        assertEquals(3, level.getStars(limits[0]));
        assertEquals(2, level.getStars(limits[0] + 0.01f));
        assertEquals(1, level.getStars(limits[2]));
        assertEquals(0, level.getStars(limits[2] + 0.01f));
    }
}
