/*
 * Tests which cup part a slot machine draws: only rare parts its selector holds, none already
 * claimed, none from owned bikes, and nothing once every part is taken. Before each test, a
 * manager with always-available timers and the test's catalog is set as the static instance, and
 * it is removed after, so code that reads the manager sees the claims made here.
 */
package com.dorrevo.bikerace.worldcup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrevo.bikerace.Bike;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/** Which part a slot machine may give. */
@RunWith(RobolectricTestRunner.class)
public class SlotMachineTest {

    /** A timer that is always available, as during the event. */
    private static ChainedTimer running() {
        // Reports 1000 elapsed, nothing remaining, always available and never playable; the other
        // hooks do nothing.
        return new ChainedTimer(null) {
            protected void begin() { }
            protected long readRemaining() { return 0; }
            protected long readElapsed() { return 1000; }
            protected boolean checkAvailable() { return true; }
            protected boolean checkPlayable() { return false; }
            protected void reset() { }
            protected boolean isLocal() { return true; }
            protected void end() { }
        };
    }

    private CupCatalog catalog;

    @Before
    public void setUp() {
        catalog = new CupCatalog(null);
        WorldCupManager.instance = new WorldCupManager(null, running(), running(), catalog, null, 0L);
    }

    @After
    public void tearDown() {
        // Clearing the static instance keeps this manager from leaking into other tests.
        WorldCupManager.instance = null;
    }

    /** The selector of the machine rareMachine() built last. */
    private WeightedSelector rareSelector;

    private SlotMachine rareMachine() {
        rareSelector = new WeightedSelector(0, 750, 2, 1, 4);
        // A fixed seed makes the draws come out the same way on every run.
        return new SlotMachine(rareSelector, catalog, new Random(7));
    }

    @Test
    public void theRareMachineGivesOnlyRarePartsItHas() {
        SlotMachine machine = rareMachine();
        for (int i = 0; i < 200; i++) {
            // The empty set means no bike is owned, so only claims limit the draw.
            CupItemKey key = machine.draw(Bike.BikeType.WORLDCUP_USA, Collections.<Bike.BikeType>emptySet());
            assertNotNull(key);
            assertTrue(CupCatalog.isRare(key));
            assertTrue(rareSelector.contains(key));
        }
    }

    @Test
    public void aClaimedPartIsNeverGivenAgainAndAnEmptyMachineGivesNothing() {
        SlotMachine machine = rareMachine();
        int parts = rareSelector.getKeys().length;
        Set<CupItemKey> won = new HashSet<CupItemKey>();
        for (int i = 0; i < parts; i++) {
            CupItemKey key = machine.draw(Bike.BikeType.WORLDCUP_USA, Collections.<Bike.BikeType>emptySet());
            assertNotNull(key);
            assertTrue("part given twice: " + key.getCup() + " " + key.getSlot(), won.add(key));
            // Claiming each drawn part removes it from later draws, so after as many draws as the
            // selector has keys, every part is taken.
            catalog.claim(key, null);
        }
        assertFalse(machine.isAvailable(Collections.<Bike.BikeType>emptySet()));
        assertNull(machine.draw(Bike.BikeType.WORLDCUP_USA, Collections.<Bike.BikeType>emptySet()));
    }

    @Test
    public void partsOfOwnedBikesAreNotGiven() {
        SlotMachine machine = rareMachine();
        Set<Bike.BikeType> owned = EnumSet.noneOf(Bike.BikeType.class);
        for (CupItemKey key : rareSelector.getKeys()) {
            // Every cup except England counts as owned, so each draw must come from England's
            // parts.
            if (key.getCup() != Bike.BikeType.WORLDCUP_ENGLAND) {
                owned.add(key.getCup());
            }
        }
        for (int i = 0; i < 50; i++) {
            CupItemKey key = machine.draw(Bike.BikeType.WORLDCUP_USA, owned);
            assertNotNull(key);
            assertEquals(Bike.BikeType.WORLDCUP_ENGLAND, key.getCup());
        }
    }

    @Test
    public void theManagersMachinesSplitThePartsByRarity() {
        WorldCupManager manager = WorldCupManager.instance;
        // While the bike's rare parts are unclaimed its currency is rare; once all of them are
        // claimed it turns ordinary.
        assertEquals(WorldCupManager.CurrencyType.RARE, manager.getCurrencyType(Bike.BikeType.WORLDCUP_USA));
        for (CupItemKey key : catalog.rareItems(Bike.BikeType.WORLDCUP_USA)) {
            catalog.claim(key, null);
        }
        assertEquals(WorldCupManager.CurrencyType.ORDINARY, manager.getCurrencyType(Bike.BikeType.WORLDCUP_USA));
    }
}
