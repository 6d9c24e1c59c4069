/*
 * Checks the local record store. A level with no stored run answers -1 and null. A store rebuilt
 * after its singleton is cleared must still hold the overall best and each bike's own best, kept
 * apart.
 */
package com.dorrevo.bikerace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.dorrevo.bikerace.multiplayer.SampleRecording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalRecordsTest {

    @Test
    public void aLevelWithoutARecordAnswersBelowZero() {
        LocalRecords records = LocalRecords.forContext(RuntimeEnvironment.getApplication());

        // -1 marks a missing record; the 0f delta asks for an exact float match.
        assertEquals(-1f, records.getValue(7, 3), 0f);
        assertEquals(-1f, records.getValueFor(7, 3, Bike.BikeType.GHOST), 0f);
        assertNull(records.getRecord(7, 3));
        assertNull(records.getBestBike(7, 3));
    }

    @Test
    public void overallAndPerBikeBestsAreKeptApartAndSurviveANewStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalRecords records = LocalRecords.forContext(context);

        records.storeResult(1, 2, new SampleRecording(), 30f, Bike.BikeType.SUPER);
        // With the extra true, 35 is kept as GHOST's own best and the overall 30 with SUPER stays,
        // as the asserts below expect.
        records.storeResult(1, 2, new SampleRecording(), 35f, Bike.BikeType.GHOST, true);

        // a new store reads the file written by the first
        java.lang.reflect.Field instance = LocalRecords.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the private static field to null through reflection makes forContext build a new
        // store instead of returning the held one.
        instance.set(null, null);
        LocalRecords reloaded = LocalRecords.forContext(context);

        assertEquals(30f, reloaded.getValue(1, 2), 0f);
        assertSame(Bike.BikeType.SUPER, reloaded.getBestBike(1, 2));
        assertEquals(35f, reloaded.getValueFor(1, 2, Bike.BikeType.GHOST), 0f);
        // SUPER holds the overall best yet has no per-bike value, because the two kinds of record
        // are stored apart.
        assertEquals(-1f, reloaded.getValueFor(1, 2, Bike.BikeType.SUPER), 0f);
    }
}
