/*
 * Opens the level-selection screen for a world given through the world extra. It inspects
 * Levels_Grid, whose children are the level items in phase order. The tests check that level 1 is
 * laid out on screen and starts a single-player race, and that a locked level ignores taps. They
 * also check that stars on one level unlock the next, and that a ThreeStarsView built with the
 * level items' attributes stays hidden once its posted size restore runs. Stars come from the
 * run-wide GameProgress singleton, and these tests write only to world 4.
 */
package com.dorrevo.bikerace.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.views.ThreeStarsView;
import com.xinggang.motofree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The levels of a world: which are open, their stars, and the race a tap starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelSelectionActivityTest {

    /**
     * Builds and sets up the activity with only the world extra, so no phase or game type is
     * preset.
     */
    private static LevelSelectionActivity open(int world) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LevelSelectionActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder().withWorldSelected(world).getBundle());
        return Robolectric.buildActivity(LevelSelectionActivity.class, intent).setup().get();
    }

    /**
     * Phases are 1-based while grid children are 0-based, so phase 3 is child 2. A phase beyond
     * the grid gives null from getChildAt.
     */
    private static View phaseView(LevelSelectionActivity activity, int phase) {
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.Levels_Grid);
        return grid.getChildAt(phase - 1);
    }

    @Test
    public void tappingTheFirstLevelStartsItsRace() {
        LevelSelectionActivity activity = open(1);
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.Levels_Grid);
        // World 1 shows eight level items.
        assertEquals(8, grid.getChildCount());
        // level 1's number and its three stars are on the screen
        shadowOf(Looper.getMainLooper()).idle();
        TextView number = (TextView) phaseView(activity, 1).findViewById(R.id.LevelItem_Number);
        assertEquals("1", number.getText().toString().trim());
        assertTrue(number.getHeight() > 0);
        View third = phaseView(activity, 1).findViewById(R.id.ThreeStars_Star3);
        // A height above zero and a bottom edge within the root view's height show that the third
        // star is laid out and not pushed off the bottom of the screen.
        int[] at = new int[2];
        third.getLocationInWindow(at);
        assertTrue(third.getHeight() > 0 && at[1] + third.getHeight() <= grid.getRootView().getHeight());

        phaseView(activity, 1).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(next.getExtras());
        assertEquals(1, reader.getWorldSelected());
        assertEquals(1, reader.getPhaseSelected());
        assertEquals(GameController.GameType.SINGLE_PLAYER, reader.getGameType());
    }

    @Test
    public void aLockedLevelStaysLocked() {
        LevelSelectionActivity activity = open(2);
        // In world 2, phase 3 is expected to be locked. Its lock icon shows, and a click neither
        // starts an activity nor finishes the screen.
        assertTrue(activity.isPhaseLocked(3));
        assertEquals(View.VISIBLE, phaseView(activity, 3).findViewById(R.id.LevelItem_Lock).getVisibility());

        phaseView(activity, 3).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void starsOnALevelOpenTheNextOne() {
        // Two stars on world 4, level 1 open level 2 but not level 3, since level 2 has no stars
        // yet.
        GameProgress.getInstance().updateBikeScore(4, 1, 2, false);
        LevelSelectionActivity activity = open(4);

        assertEquals(2, activity.getPhaseStars(1));
        assertFalse(activity.isPhaseLocked(2));
        assertEquals(View.GONE, phaseView(activity, 2).findViewById(R.id.LevelItem_Lock).getVisibility());
        assertTrue(activity.isPhaseLocked(3));
    }

    @Test
    public void aHiddenStarRowSizedLikeTheLevelItemsStaysGone() {
        LevelSelectionActivity activity = open(1);
        // the level item's star row (20dp stars), with starsHidden on as well
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.starWidth, "20dp")
                .addAttribute(R.attr.starHeight, "20dp")
                .addAttribute(R.attr.starsHidden, "true")
                .build();
        ThreeStarsView stars = new ThreeStarsView(activity, attrs);
        // on the screen, as the level items' rows are: a detached view never runs what it posts
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(stars);

        // the restore that setStarSize posted runs here
        shadowOf(Looper.getMainLooper()).idle();

        // After the restore has run, both the view and its first star are still GONE, so the
        // restore does not undo starsHidden.
        assertEquals(View.GONE, stars.getVisibility());
        assertEquals(View.GONE, stars.findViewById(R.id.ThreeStars_Star1).getVisibility());
    }
}
