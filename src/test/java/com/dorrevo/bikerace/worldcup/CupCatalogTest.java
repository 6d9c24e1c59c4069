/*
 * Exercises the catalog that counts a bike's parts. Claiming reports whether a part is new, the
 * last of a bike's four parts fires the unlock listener, repeats only raise a part's score, and
 * parts split into ordinary and rare by tier. Each test starts with an empty catalog and shares
 * the listener, which records every unlocked bike type.
 */
package com.dorrevo.bikerace.worldcup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrevo.bikerace.Bike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A cup bike is unlocked by its four parts: the last missing part unlocks it, once. */
@RunWith(RobolectricTestRunner.class)
public class CupCatalogTest {

    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in each
     * test.
     */
    private final List<Bike.BikeType> unlocked = new ArrayList<Bike.BikeType>();
    private final CupCatalog.BikeUnlockListener listener = new CupCatalog.BikeUnlockListener() {
        @Override
        public void onBikeUnlocked(Bike.BikeType bikeType) {
            unlocked.add(bikeType);
        }
    };

    @Test
    public void theFourthPartUnlocksTheBike() {
        CupCatalog catalog = new CupCatalog(null);
        CupItemKey[] parts = CupCatalog.getItemsForBike(Bike.BikeType.WORLDCUP_BRAZIL);
        assertEquals(4, parts.length);

        for (int i = 0; i < 3; i++) {
            assertTrue(catalog.claim(parts[i], listener));
        }
        // With three of four parts owned there is no unlock yet, and exactly the fourth part is
        // reported missing.
        assertTrue(unlocked.isEmpty());
        assertFalse(catalog.isComplete(Bike.BikeType.WORLDCUP_BRAZIL));
        assertArrayEquals(new CupItemKey[]{parts[3]}, catalog.getMissingParts(Bike.BikeType.WORLDCUP_BRAZIL));

        assertTrue(catalog.claim(parts[3], listener));

        assertEquals(1, unlocked.size());
        assertEquals(Bike.BikeType.WORLDCUP_BRAZIL, unlocked.get(0));
        assertTrue(catalog.isComplete(Bike.BikeType.WORLDCUP_BRAZIL));
        assertEquals(4, catalog.getOwnedParts(Bike.BikeType.WORLDCUP_BRAZIL).length);
    }

    @Test
    public void aRepeatedPartNeitherCountsAsNewNorUnlocksAgain() {
        CupCatalog catalog = new CupCatalog(null);
        CupItemKey helmet = new CupItemKey(Bike.BikeType.WORLDCUP_USA, CupItemKey.ItemSlot.HELMET);

        assertTrue(catalog.claim(helmet, listener));
        // A new key with the same bike and slot counts as the same part: the claim returns false,
        // but the score goes from 1 to 2.
        assertFalse(catalog.claim(new CupItemKey(Bike.BikeType.WORLDCUP_USA, CupItemKey.ItemSlot.HELMET), listener));
        assertEquals(2, catalog.getScore(helmet));
        assertEquals(3, catalog.getMissingParts(Bike.BikeType.WORLDCUP_USA).length);

        // The first pass adds the three missing parts and unlocks the bike; the second pass only
        // repeats parts, so the list holds one entry.
        for (CupItemKey part : CupCatalog.getItemsForBike(Bike.BikeType.WORLDCUP_USA)) {
            catalog.claim(part, listener);
        }
        for (CupItemKey part : CupCatalog.getItemsForBike(Bike.BikeType.WORLDCUP_USA)) {
            catalog.claim(part, listener);
        }
        assertEquals(1, unlocked.size());
    }

    @Test
    public void partsOfOtherBikesDoNotCompleteABike() {
        CupCatalog catalog = new CupCatalog(null);
        catalog.claim(new CupItemKey(Bike.BikeType.WORLDCUP_JAPAN, CupItemKey.ItemSlot.SUIT), listener);
        catalog.claim(new CupItemKey(Bike.BikeType.WORLDCUP_SPAIN, CupItemKey.ItemSlot.HELMET), listener);
        catalog.claim(new CupItemKey(Bike.BikeType.WORLDCUP_ITALY, CupItemKey.ItemSlot.FRONT), listener);
        catalog.claim(new CupItemKey(Bike.BikeType.WORLDCUP_MEXICO, CupItemKey.ItemSlot.BACK), listener);

        assertTrue(unlocked.isEmpty());
        // A regular bike has no cup parts, so a claim for it is refused.
        assertFalse(catalog.claim(new CupItemKey(Bike.BikeType.REGULAR, CupItemKey.ItemSlot.SUIT), listener));
        assertEquals(0, CupCatalog.getItemsForBike(Bike.BikeType.REGULAR).length);
    }

    @Test
    public void ordinaryAndRarePartsSplitEachBike() {
        CupCatalog catalog = new CupCatalog(null);
        for (Bike.BikeType bike : Bike.eventTypes) {
            CupItemKey[] ordinary = CupCatalog.ordinaryItems(bike);
            CupItemKey[] rare = catalog.rareItems(bike);
            // Each event bike's four parts are split between the two lists by tier, with the rare
            // ones at or above RARE_MIN_TIER.
            assertEquals(4, ordinary.length + rare.length);
            for (CupItemKey key : rare) {
                assertTrue(key.getTier() >= CupCatalog.RARE_MIN_TIER);
            }
            for (CupItemKey key : ordinary) {
                assertTrue(key.getTier() < CupCatalog.RARE_MIN_TIER);
            }
        }
    }
}
