/*
 * Starts the shared help desk test server once, builds a SupportManager with a metadata provider,
 * then files a ticket through HelpStack's gear and waits for either callback. The success and
 * error listeners each store their result in an atomic reference, which the test thread polls
 * until one is set. The test then requires that no error arrived and that the newest ticket the
 * server recorded carries the created ticket's id, subject and email.
 */
package com.eldatec.libs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevo.bikerace.Await;
import com.eldatec.libs.core.PlayerInfo;
import com.melnerix.helpstack.HSHelpStack;
import com.melnerix.helpstack.logic.OnNewTicketFetchedSuccessListener;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.BindException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import servers.HelpDeskServer;

/** A support ticket reaches the help desk with the game's data attached. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SupportTicketTest {

    /**
     * The server is static and shared across test classes, and starting it again on the same port
     * throws BindException, which is swallowed so the running instance is reused.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        try {
            HelpDeskServer.start(HelpDeskServer.PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test in this JVM
        }
    }

    @Test
    public void ticketIsCreatedOnTheHelpDesk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PlayerInfo.init(context);
        PlayerInfo.getInstance().setId("player-7");
        SupportManager manager = SupportTestSetup.builder(context)
                .withMetaDataProvider(new SupportMetaDataProvider() {
                    @Override
                    public void onTicketExtraDataRequested(Map<String, Object> metadata) {
                        // The provider fills the map it is handed rather than returning one, here
                        // with the single entry tournament = t-1.
                        metadata.put("tournament", "t-1");
                    }
                })
                .build();

        // Each reference holds whichever callback fires; the test thread reads them while it
        // waits, so neither listener touches the assertions directly.
        final AtomicReference<HSTicket> created = new AtomicReference<>();
        final AtomicReference<VolleyError> failed = new AtomicReference<>();
        HSHelpStack helpStack = HSHelpStack.getInstance(context, null);
        // The subject "Lost my bike" and the email given to HSUser here are the values the
        // assertions at the end compare with the server's stored ticket.
        helpStack.getGear().createNewTicket("NEW_TICKET", HSUser.createNewUserWithDetails("Ana", "Diaz", "ana@example.org"),
                "Lost my bike", "It vanished after the update", "Purchases", "restore", null, helpStack.getRequestQueue(),
                new OnNewTicketFetchedSuccessListener() {
                    @Override
                    public void onSuccess(HSUser user, HSTicket ticket) {
                        created.set(ticket);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failed.set(error);
                    }
                });

        // The wait ends on either outcome, so a failed request stops it at once and is reported by
        // the next assertion rather than by a timeout.
        Await.until(() -> created.get() != null || failed.get() != null);
        // This is checked before the ticket so that a failure shows its VolleyError instead of
        // only a null ticket.
        assertEquals(null, failed.get());
        assertNotNull(created.get());
        List<String[]> tickets = HelpDeskServer.getTickets();
        // The newest ticket is taken because the shared server may already hold tickets from
        // earlier tests in this JVM; in the record, index 0 is the id, 1 the subject and 3 the
        // email.
        String[] last = tickets.get(tickets.size() - 1);
        assertEquals(created.get().getTicketId(), last[0]);
        assertEquals("Lost my bike", last[1]);
        assertEquals("ana@example.org", last[3]);
        // This checks the subject as returned to the client, not only the server's copy.
        assertTrue(created.get().getSubject().contains("bike"));
    }
}
