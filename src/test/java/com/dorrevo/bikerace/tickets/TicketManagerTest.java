/*
 * Checks that saving a ticket starts a cooldown and that a reload brings back its code, count and
 * limit. The manager is a shared instance, so each test's ticket is cleared afterward to keep it
 * from carrying into the next test.
 */
package com.dorrevo.bikerace.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Single-player tickets: a used ticket cools down, and the saved ticket outlives a restart. */
@RunWith(RobolectricTestRunner.class)
public class TicketManagerTest {

    @After
    public void clearTicket() {
        TicketManager.getInstance().clear();
    }

    @Test
    public void aSavedTicketCoolsDownAndIsKept() {
        TicketManager tickets = TicketManager.getInstance();
        tickets.saveTicket("RIDE42", 2, 5);
        long remaining = tickets.getRemainingMillis();
        // The lower bound leaves up to one minute between saving the ticket and reading the
        // remaining time.
        assertTrue("the default cooldown is half an hour", remaining > 29 * 60 * 1000L && remaining <= 30 * 60 * 1000L);

        tickets.reload();
        assertEquals("RIDE42", tickets.getTicketCode());
        assertEquals(2, tickets.getTicketCount());
        assertEquals(5, tickets.getTicketLimit());
    }
}
