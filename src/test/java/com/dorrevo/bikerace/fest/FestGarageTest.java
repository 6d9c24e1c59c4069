package com.dorrevo.bikerace.fest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.fest.dialogs.OpenChestDialog;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramSocket;
import java.time.Duration;

import servers.FestApiServer;
import servers.NtpServer;

/** The garage: a bike and its power-up, and the chest of a tournament that has ended. */
public class FestGarageTest extends FestPlayerSession {
    private DatagramSocket networkTime;

    @Before
    public void startNetworkTime() throws Exception {
        networkTime = NtpServer.start(NtpServer.PORT);
    }

    @After
    public void stopNetworkTime() {
        networkTime.close();
    }

    /**
     * In the garage a bike opens; its power-up with no item chosen is refused, and with a second
     * bike chosen it is done: the base bike gains the item's fusion energy and the item is used up.
     * Then a tournament joined ends with its reward still to claim: the garage shows its chest
     * first, the chest's dialog claims it (Open All), the prize bike joins the garage, and once the
     * prize's boxes are closed the garage has no chest.
     */
    @Test
    public void garageBikePowerUpThenATournamentsChestClaimed() throws Exception {
        registerAndPassTheTutorial();
        String playerId = FestManager.getInstance().getPlayerProfile().getUserId();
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

        // Taps wait while the power-up plays out; then its button is back.
        waitFor(() -> onScreen(R.id.Fest_Mode_Garage_Moto_Powerup_Button) == null);
        waitFor(() -> onScreen(R.id.Fest_Mode_Garage_Moto_Powerup_Button) != null);
        activity.findViewById(R.id.Fest_BottomBar_TournamentsButton).performClick();
        join("tournament_1");
        waitFor(() -> onScreen(R.id.Fest_Mode_Tournaments_Track_1) != null);
        FestApiServer.endTournament("tournament_1");
        // Time passes: minutes of network time (the time server is asked again a while after the start).
        long ended = NtpTime.currentTime().getTime();
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            return NtpTime.currentTime().getTime() - ended > Duration.ofMinutes(2).toMillis();
        });
        activity.findViewById(R.id.Fest_BottomBar_GarageButton).performClick();
        waitFor(() -> "CHEST".equals(garageSlotText(0)));
        assertEquals("CHEST", garageSlotText(0));
        tapGarageSlot(0);
        waitFor(() -> OnScreen.dialog(OpenChestDialog.class) != null);
        OnScreen.dialog(OpenChestDialog.class).findViewById(R.id.Fest_Open_Chest_Dialog_OpenAll_Button).performClick();
        waitFor(() -> FestApiServer.slotItemIds(playerId).size() == 3);
        assertEquals(3, FestApiServer.slotItemIds(playerId).size());

        // The prize's boxes: one is opened, its card closed, and a tap closes them.
        View boxes = activity.findViewById(R.id.Fest_Main_AnimationSelectionBox);
        waitFor(() -> boxes.getVisibility() == View.VISIBLE);
        boxes.findViewById(R.id.Fest_Box_Selection_Box_1).performClick();
        openTheBox(boxes.findViewById(R.id.Fest_Box_Selection_Open_Box));
        waitFor(() -> {
            boxes.performClick();
            return boxes.getVisibility() != View.VISIBLE;
        });
        activity.findViewById(R.id.Fest_BottomBar_GarageButton).performClick();
        waitFor(() -> garageSlotText(0) != null && !"CHEST".equals(garageSlotText(0)));
        assertNotNull("the garage's first slot", garageSlotText(0));
        assertNotEquals("CHEST", garageSlotText(0));
    }

    /** A part read from the server again, its name a new string, is the same part as before. */
    @Test
    public void aPartReadAgainIsTheSamePart() {
        FestBikePart part = new FestBikePart(Bike.BikeType.SUPER, FestBikePart.PartType.HELMET, 1, 1, 2);
        assertEquals(part.withName("item_7"), part.withName(new String("item_7")));
    }
}
