/*
 * Checks that VideoActivity, when started with a bare intent and no pending rewarded video, starts
 * MainActivity and finishes itself, so no empty video screen is left under the menu.
 */
package com.dorrevo.bikerace.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The video screen opens for a rewarded video that AdManager was asked for; opened without one
 * it goes back to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void withoutAPendingVideoTheScreenGoesToTheMainMenu() {
        // Only create() is run, so the redirect and finish must already happen in onCreate; no
        // resume is needed for them.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)).create().get();

        // getNextStartedActivity returns the first intent this activity started, or null if it
        // started none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutAPendingVideoTheScreenCloses() {
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)).create().get();

        assertTrue("no empty video screen stays under the main menu", activity.isFinishing());
    }
}
