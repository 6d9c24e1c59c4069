/*
 * Drives the custom-levels screen (world 999) under Robolectric. The world-selection card launches
 * it, and it lists the level files found in the app's userlevels folder. A tap starts a race, and
 * a long tap with confirmation deletes a level. The tests share the run-wide GameProgress
 * singleton, so they run in name order. Test a goes first, while the 24-star limit may still be
 * unmet. Tests b and c then earn the limit in world 6 and write their files before the screen is
 * set up.
 */
package com.dorrevo.bikerace.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevo.bikerace.Await;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.track.user.UserLevelManager;
import com.xinggang.motofree.R;

import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * World 999: the card on the world selection, the list of the levels kept on the device (the
 * featured tracks and the player's own, each row with its name; a file that can't be read gets
 * none), racing one, deleting one, and the star limit.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CustomLevelsActivityTest {

    /**
     * Creates the userlevels folder under the app's files dir if it is absent, then writes one
     * level file with the given text, replacing any file of that name. Try-with-resources closes
     * the writer, so the text is on disk before an activity reads it.
     */
    private static void writeLevel(String name, String content) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "userlevels");
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, name))) {
            out.write(content);
        }
    }

    /** 24 stars, the world's limit; kept in world 6, which no other test scores (world 1's slot is shared, README, Known limits). */
    private static void earnTheStarLimit() {
        // Three stars on each of world 6's eight levels gives 8 × 3 = 24 stars.
        for (int level = 1; level <= 8; level++) {
            GameProgress.getInstance().updateBikeScore(6, level, 3, false);
        }
    }

    /**
     * Builds and sets up the activity with no extras, then drains the main looper so that whatever
     * it posted during start-up has run before the test inspects it.
     */
    private static CustomLevelsActivity open() {
        CustomLevelsActivity activity = Robolectric.buildActivity(CustomLevelsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void cTheWorldCardOpensTheLevelsAndATapRacesOne() throws IOException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.WORLD_SELECTION).getBundle());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A RecyclerView binds no rows until it is measured and laid out. The large exact width
        // leaves room for the cards, so the last one gets a view holder that can be clicked.
        RecyclerView worlds = (RecyclerView) main.getFragment().getRootView().findViewById(R.id.World_RecyclerView);
        worlds.measure(View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        worlds.layout(0, 0, 9000, 600);
        // The custom-levels card is expected as the adapter's last item, with a view type equal to
        // world id 999.
        int card = worlds.getAdapter().getItemCount() - 1;
        assertEquals(CustomLevelsActivity.WORLD_ID, worlds.getAdapter().getItemViewType(card));
        worlds.findViewHolderForAdapterPosition(card).itemView.findViewById(R.id.WorldItem_Container).performClick();
        // The click only records the start intent in the shadow. The test then builds the
        // custom-levels activity itself from that same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomLevelsActivity.class.getName(), next.getComponent().getClassName());

        // The limit is earned and the files are written before the activity is built, because the
        // list is filled during setup.
        earnTheStarLimit();
        writeLevel("a_featured.txt", "20 30 40  0 0  10 0  10 1  10 -1");
        // ab_broken sorts between the two valid names, so if it got a row, row 1 would be it
        // rather than b_mine.
        writeLevel("ab_broken.txt", "not a level");
        writeLevel("b_mine.txt", "15 25 35  0 0  12 0  12 2");
        CustomLevelsActivity levels = Robolectric.buildActivity(CustomLevelsActivity.class, next).setup().get();
        ViewGroup list = (ViewGroup) levels.findViewById(R.id.CustomLevels_List);
        // Two of the three files parse, so both the view list and the level manager count 2, and
        // the empty message stays hidden.
        assertEquals(2, list.getChildCount());
        assertEquals(2, UserLevelManager.getInstance().getLevelCount());
        assertEquals(View.GONE, levels.findViewById(R.id.CustomLevels_Empty).getVisibility());
        TextView name = (TextView) list.getChildAt(1).findViewById(R.id.UserLevelsItemView_DifficultyText);
        assertEquals("a broken file gets no row", "b_mine", name.getText().toString().trim());

        // Row 1 is b_mine, the second level, so the race intent carries world 999, phase 2.
        list.getChildAt(1).performClick();

        Intent race = shadowOf(levels).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), race.getComponent().getClassName());
        ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(race.getExtras());
        assertEquals(999, reader.getWorldSelected());
        assertEquals(2, reader.getPhaseSelected());
        assertEquals(GameController.GameType.SINGLE_PLAYER, reader.getGameType());
    }

    @Test
    public void aPlayerBelowTheStarLimitIsSentBack() {
        // GameProgress lives for the whole run: once some test has earned the 24 stars, the
        // limit can't be shown here again
        Assume.assumeTrue(GameProgress.getInstance().isBelowLimit999());
        // With fewer than 24 stars the screen starts MainActivity with the user-levels-locked
        // extra and finishes itself. open() has already idled the looper, so this has happened by
        // now.
        CustomLevelsActivity activity = open();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new ActivityIntents.ExtrasReader(next.getExtras()).isUserLevelsLocked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bLongTapDeletesALevelOnceConfirmed() throws Exception {
        // Both files hold the same text, so only the file check at the end tells which one was
        // removed. A long tap on row 0 (a.txt) opens the confirmation, and Button1 confirms.
        earnTheStarLimit();
        writeLevel("a.txt", "20 30 40  0 0  10 0");
        writeLevel("b.txt", "20 30 40  0 0  10 0");
        CustomLevelsActivity activity = open();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.CustomLevels_List);

        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.Dialog_Two_Buttons_Button1).performClick();
        // the dialog runs its action on a thread of its own
        Await.until(2000, () -> activity.getLevelCount() == 1);

        // Await polls for up to 2000 ms. The checks then cover the activity's count, the rows left
        // in the list, and that a.txt is gone from disk.
        assertEquals(1, activity.getLevelCount());
        assertEquals(1, list.getChildCount());
        assertFalse(new File(activity.getFilesDir(), "userlevels/a.txt").exists());
    }
}
