package com.dorrevo.bikerace.fest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xinggang.motofree.R;

import org.junit.Test;

import servers.FestApiServer;

/** The garage: a bike and its power-up. */
public class FestGarageTest extends FestPlayerSession {

    /**
     * In the garage a bike opens; its power-up with no item chosen is refused, and with a second
     * bike chosen it is done: the base bike gains the item's fusion energy and the item is used up.
     */
    @Test
    public void garageBikePowerUpRefusedThenDone() throws Exception {
        registerAndPassTheTutorial();
        String playerId = FestManager.getInstance().getBikesManager().getUserId();
        activity.findViewById(R.id.Fest_BottomBar_GarageButton).performClick();
        tapGarageSlot(0);
        waitFor(() -> onScreen(R.id.Fest_Mode_Garage_Moto_Info_Powerup) != null);
        onScreen(R.id.Fest_Mode_Garage_Moto_Info_Powerup).performClick();
        waitFor(() -> onScreen(R.id.Fest_Mode_Garage_Moto_Powerup_Button) != null);

        onScreen(R.id.Fest_Mode_Garage_Moto_Powerup_Button).performClick();
        dialogSaying(R.string.Fest_Bike_Mode_PowerUp_No_Itens_Popup).findViewById(R.id.Dialog_Single_Button).performClick();

        // The item picker lists the other bikes: the first is chosen, and back returns.
        onScreen(R.id.Fest_Mode_Garage_Moto_Powerup_Bike_Part_1).performClick();
        tapGarageSlot(0);
        activity.findViewById(R.id.Fest_TopBar_BackButton).performClick();
        waitFor(() -> onScreen(R.id.Fest_Mode_Garage_Moto_Powerup_Button) != null);
        onScreen(R.id.Fest_Mode_Garage_Moto_Powerup_Button).performClick();
        waitFor(() -> FestApiServer.slotItemIds(playerId).size() == 2);
        assertEquals(2, FestApiServer.slotItemIds(playerId).size());
        // A level-1 tier-1 bike gives 5 xp.
        assertTrue(FestApiServer.slotItemIds(playerId).stream().anyMatch(item -> FestApiServer.xpOf(playerId, item) == 5));
    }
}
