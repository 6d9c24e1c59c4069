/*
 * Tests the single-player bike road against a served remote config that defines its slots, star
 * value and spin bonus. Before each test the road is served and BikeUnlockManager reloads it.
 * After each test the keys are nulled and the manager reloads again, so other classes see no road.
 * The tests check that custom levels leave the road unchanged and that stars from a finished race
 * advance it. A spin offered on the fifth race either reports no video or, once a video is ready,
 * wins SUPER and moves the road to ULTRA. A further test checks that track stars saved under a
 * non-Latin-digit locale read back correctly.
 */
package com.dorrevo.bikerace.bikeunlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.ads.ServedVideo;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.LevelSelectionActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.activities.PlayActivityTest;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;



/**
 * The single-player road, served by the remote config of this machine: the super bike (sold in
 * the shop) needs four steps, a star is one step and a spin three. Stars won in a race move the
 * player along it; from the fifth race on, the race's panel offers a spin by rewarded video. With no
 * video served the player is told so and the road stays; a watched video's spin wins the bike and
 * says so.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeUnlockManagerTest {
    /**
     * Built from enum ordinals, so the JSON follows BikeType's order. SUPER takes 4 steps and
     * ULTRA 100. One star is worth one step and a spin is worth 3.
     */
    private static final String ROAD = "\"bike_unlock_slots\":[[" + BikeType.SUPER.ordinal() + ",4],["
            + BikeType.ULTRA.ordinal() + ",100]],\"bike_unlock_star_value\":1,\"bike_unlock_bonus_count\":3";

    @BeforeClass
    public static void startServer() throws Exception {
        // The server starts once for the class; each test only changes what it serves.
        ServedConfig.startServer();
    }

    @Before
    public void serveTheRoad() throws Exception {
        // The key and value passed with the JSON are what this serve is checked against. reload()
        // then makes the manager read the new road.
        ServedConfig.serve("{" + ROAD + "}", "bike_unlock_bonus_count", 3);
        BikeUnlockManager.getInstance().reload();
    }

    @After
    public void removeTheRoad() throws Exception {
        // Nulls remove the three keys. The check uses JSONObject.NULL, since that is how a JSON
        // null reads back.
        ServedConfig.serve("{\"bike_unlock_slots\":null,\"bike_unlock_star_value\":null,\"bike_unlock_bonus_count\":null}",
                "bike_unlock_bonus_count", org.json.JSONObject.NULL);
        BikeUnlockManager.getInstance().reload();
    }

    @Test
    public void thePlayersOwnLevelDoesNotMoveTheRoad() throws Exception {
        // World 999 is the custom levels entry, so the race loads this file from userlevels rather
        // than a built-in level.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "userlevels");
        dir.mkdirs();
        Files.write(new File(dir, "mine.txt").toPath(), "15 25 35  0 0  12 0  12 2".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder().withWorldSelected(999).withPhaseSelected(1)
                .withGameType(GameController.GameType.SINGLE_PLAYER).withIntentCreationTimeNow().getBundle());
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();

        assertTrue(PlayActivityTest.rideToFinish(activity).getStars() > 0);
        // The race earned stars, yet progress stays 0, because custom levels do not count toward
        // the road.
        assertEquals(0, BikeUnlockManager.getInstance().getProgress());
    }

    @Test
    public void starsMoveTheRoadAndASpinByVideoWinsTheShopsBike() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder().withWorldSelected(1).withPhaseSelected(1)
                .withGameType(GameController.GameType.SINGLE_PLAYER).withIntentCreationTimeNow().getBundle());
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // four races given up before the one that finishes
        for (int i = 0; i < 4; i++) {
            // Back opens the pause panel and Retry restarts, so four rounds make the finished race
            // the fifth, where the spin is offered.
            activity.onBackPressed();
            PlayActivityTest.panelViews(activity, activity.getString(R.string.Play_Retry)).get(0).performClick();
        }
        GameController race = PlayActivityTest.rideToFinish(activity);
        assertTrue(race.isFinished());

        BikeUnlockManager road = BikeUnlockManager.getInstance();
        // With bike_unlock_star_value at 1, progress equals the race's star count, for example 3
        // stars gives progress 3.
        assertEquals("one step a star", race.getStars(), road.getProgress());
        assertEquals(BikeType.SUPER, road.getCurrentBike());
        assertTrue("the shop's bike is not given for a race", road.isBikeLocked(BikeType.SUPER));

        spin(activity);
        GenericDialog told = OnScreen.dialog(GenericDialog.class);
        assertNotNull("no video: the player is told", told);
        told.dismiss();
        // The failed spin added none of its 3 steps.
        assertEquals("no spin without a video", race.getStars(), road.getProgress());

        // The served JSON repeats ROAD, so serving videos does not remove the road under test.
        ServedVideo.ready("{" + ServedVideo.VIDEOS_ON + "," + ROAD + "}");
        PlayActivityTest.panelViews(activity, activity.getString(R.string.Play_Retry)).get(0).performClick();
        PlayActivityTest.rideToFinish(activity);
        // The spin's 3 steps, added to the stars already counted, must reach SUPER's 4 steps; the
        // road then moves on to ULTRA.
        spin(activity);

        assertFalse("the spin won the bike", road.isBikeLocked(BikeType.SUPER));
        assertEquals(BikeType.ULTRA, road.getCurrentBike());
        assertFalse("the panel says so", PlayActivityTest.panelViews(activity, "You won the Super Bike!").isEmpty());

        Intent levels = new Intent(RuntimeEnvironment.getApplication(), LevelSelectionActivity.class);
        levels.putExtras(new ActivityIntents.ExtrasBuilder().withWorldSelected(1).getBundle());
        // A freshly built level screen reads the road anew, so its box must already name ULTRA.
        View next = Robolectric.buildActivity(LevelSelectionActivity.class, levels).setup().get().findViewById(R.id.Levels_SpRoad);
        assertEquals(BikeType.ULTRA.getName(activity),
                ((TextView) next.findViewById(R.id.SpRoadBox_BikeName)).getText().toString().trim());
    }

    @Test
    public void starsWonUnderALocaleWithOtherDigitsAreKnownAfterAReload() throws Exception {
        // a star moves the road no step here, so the other tests find it where they left it
        ServedConfig.serve("{" + ROAD.replace("\"bike_unlock_star_value\":1", "\"bike_unlock_star_value\":0") + "}",
                "bike_unlock_star_value", 0);
        // The star value of 0 served above only takes effect after this reload.
        BikeUnlockManager road = BikeUnlockManager.getInstance();
        road.reload();
        // The default locale is saved and restored in the finally block, so later tests do not run
        // under ar-EG.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            // Records 2 stars for this track while the ar-EG locale is active; the reload then
            // rereads what was stored.
            road.unlockBikeForTrack(26, 8, 2);
            road.reload();
            // Asking for 3 stars after 2 were recorded marks only index 2 as new, giving {false,
            // false, true}.
            assertArrayEquals("only the third star is new", new boolean[] {false, false, true}, road.getTrackStars(26, 8, 3));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The panel's road video button (SpRoadVideoButton), tapped: it hides. */
    private static void spin(PlayActivity activity) {
        // The road box is taken from the race's panel, so the spin button of the level screen is
        // never matched.
        View spin = activity.getPanel().findViewById(R.id.SpRoadBox_Container);
        assertTrue("the road's spin button shows", spin != null && spin.isShown());
        spin.performClick();
        assertFalse("hidden once tapped", spin.isShown());
    }
}
