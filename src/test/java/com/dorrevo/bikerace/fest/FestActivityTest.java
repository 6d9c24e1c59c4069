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
     * garage, and the top bar shows the player's level. On the machine's screen two more spins show a bike and then a part, each on its
     * card. The account menu opens for this guest (no Facebook login) with the player's data.
     */
    @Test
    public void aNewPlayerRegistersPassesTheTutorialAndOpensTheAccountMenu() throws Exception {
        registerAndPassTheTutorial();
        String playerId = FestManager.getInstance().getBikesManager().getUserId();
        // Two bikes from registering and the spin's prize.
        assertEquals(3, FestApiServer.slotItemIds(playerId).size());
        assertEquals("the top bar's level", "1",
                ((TextView) activity.findViewById(R.id.Fest_PlayerLevel_LevelTxt)).getText().toString());

        // The stand-in's machine gives a part on every third spin.
        activity.findViewById(R.id.Fest_BottomBar_MachineButton).performClick();
        for (int spin = 2; spin <= 3; spin++) {
            waitFor(() -> onScreen(R.id.Fest_Mode_Machine_Bike_SpinButton) != null);
            onScreen(R.id.Fest_Mode_Machine_Bike_SpinButton).performClick();
            assertEquals("a part's card for spin " + spin, spin == 3, openTheBox());
        }

        activity.findViewById(R.id.Fest_TopBar_MenuButton).performClick();
        idle();
        FestOptionsDialog menu = OnScreen.dialog(FestOptionsDialog.class);
        assertNotNull("the account menu", menu);
        assertEquals(activity.getString(R.string.Fest_Options_Player_Data, "Rider", 1),
                ((TextView) menu.findViewById(R.id.fest_options_dialog_fest_data)).getText().toString());
    }
}
