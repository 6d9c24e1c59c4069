package com.dorrevo.bikerace.fest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.fest.dialogs.FestOptionsDialog;
import com.xinggang.motofree.R;

import org.junit.Test;

import servers.FestApiServer;

/** Registering, the tutorial, the machine and the account menu. */
public class FestActivityTest extends FestPlayerSession {

    /**
     * A new player registers and passes the tutorial; the machine's spin put its item in the
     * garage. The account menu opens for this guest (no Facebook login) with the player's data.
     */
    @Test
    public void aNewPlayerRegistersPassesTheTutorialAndOpensTheAccountMenu() throws Exception {
        registerAndPassTheTutorial();
        String playerId = FestManager.getInstance().getBikesManager().getUserId();
        // Two bikes from registering and the spin's prize.
        assertEquals(3, FestApiServer.slotItemIds(playerId).size());

        activity.findViewById(R.id.Fest_TopBar_MenuButton).performClick();
        idle();
        FestOptionsDialog menu = OnScreen.dialog(FestOptionsDialog.class);
        assertNotNull("the account menu", menu);
        assertEquals(activity.getString(R.string.Fest_Options_Player_Data, "Rider", 1),
                ((TextView) menu.findViewById(R.id.fest_options_dialog_fest_data)).getText().toString());
    }
}
