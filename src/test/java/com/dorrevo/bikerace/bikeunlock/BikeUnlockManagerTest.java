package com.dorrevo.bikerace.bikeunlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.ServedConfig;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.LevelSelectionActivity;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;



/**
 * The single-player road: the remote config of this machine names the bikes it gives; stars won
 * on a track and bonus spins move the player along it, one bike at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeUnlockManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServedConfig.startServer();
    }

    @Before
    public void serveTheRoad() throws Exception {
        // Ghost, super and ultra, in that order: one star or one spin each, the ghost at once.
        ServedConfig.serve("{\"bike_unlock_slots\":[" + BikeType.GHOST.ordinal() + "," + BikeType.SUPER.ordinal() + ","
                + BikeType.ULTRA.ordinal() + "],\"bike_unlock_star_value\":1,\"bike_unlock_bonus_count\":1}",
                "bike_unlock_bonus_count", 1);
        BikeUnlockManager.getInstance().reload();
    }

    @After
    public void removeTheRoad() throws Exception {
        ServedConfig.serve("{\"bike_unlock_slots\":null,\"bike_unlock_star_value\":null,\"bike_unlock_bonus_count\":null}",
                "bike_unlock_bonus_count", org.json.JSONObject.NULL);
        BikeUnlockManager.getInstance().reload();
    }

    @Test
    public void theLevelScreenShowsTheNextBikeOfTheRoadAndStarsAndSpinsWinIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LevelSelectionActivity.class);
        intent.putExtras(new ActivityIntents.ExtrasBuilder().withWorldSelected(1).getBundle());
        LevelSelectionActivity levels = Robolectric.buildActivity(LevelSelectionActivity.class, intent).setup().get();
        View road = levels.findViewById(R.id.Levels_SpRoad);
        assertEquals(View.VISIBLE, road.getVisibility());
        assertEquals(BikeType.GHOST.getName(levels),
                ((TextView) road.findViewById(R.id.SpRoadBox_BikeName)).getText().toString().trim());

        // The program joins no race end or bonus spin to the road yet: the test reports them.
        BikeUnlockManager road1 = BikeUnlockManager.getInstance();
        assertEquals(BikeType.GHOST, road1.unlockBikeForTrack(1, 1, 2));
        assertFalse("a bike won on the road is no longer locked", road1.isBikeLocked(BikeType.GHOST));
        assertEquals(BikeType.SUPER, road1.getCurrentBike());
        int progress = road1.getProgress();
        assertNull("the same stars again pay nothing", road1.unlockBikeForTrack(1, 1, 2));
        assertEquals(progress, road1.getProgress());
        assertArrayEquals("only a third star would pay", new boolean[]{false, false, true}, road1.getTrackStars(1, 1, 3));
        assertEquals(BikeType.SUPER, road1.spinBike());
        assertEquals(BikeType.ULTRA, road1.getCurrentBike());
        assertTrue(road1.isBikeLocked(BikeType.ULTRA));
    }
}
