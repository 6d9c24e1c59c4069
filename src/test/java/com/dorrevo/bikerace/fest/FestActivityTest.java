package com.dorrevo.bikerace.fest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.OnScreen;
import com.dorrevo.bikerace.fest.dialogs.FestOptionsDialog;
import com.dorrevo.bikerace.fest.garage.GarageScreen;
import com.dorrevo.bikerace.fest.views.GarageSlotModel;
import com.dorrevo.bikerace.fest.views.GarageSlotViewHolder;
import com.dorrevo.bikerace.fest.views.PlayerLevelXpView;
import com.xinggang.motofree.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import servers.FestApiServer;

/** Registering, the tutorial, the machine and the account menu. */
public class FestActivityTest extends FestPlayerSession {

    /**
     * A new player registers and passes the tutorial; the machine's spin put its item in the
     * garage, and the top bar shows the player's level. On the machine's screen a spin with no
     * network says that it failed; two more spins show a bike and then a part, each on its
     * card. The account menu opens for this guest (no Facebook login) with the player's data.
     */
    @Test
    public void aNewPlayerRegistersPassesTheTutorialAndOpensTheAccountMenu() throws Exception {
        registerAndPassTheTutorial();
        String playerId = FestManager.getInstance().getPlayerProfile().getUserId();
        // Two bikes from registering and the spin's prize.
        assertEquals(3, FestApiServer.slotItemIds(playerId).size());
        assertEquals("the top bar's level", "1",
                ((TextView) activity.findViewById(R.id.Fest_PlayerLevel_LevelTxt)).getText().toString());

        activity.findViewById(R.id.Fest_BottomBar_MachineButton).performClick();
        // With the network gone, a spin says that it failed instead of loading on.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        waitFor(() -> onScreen(R.id.Fest_Mode_Machine_Bike_SpinButton) != null);
        onScreen(R.id.Fest_Mode_Machine_Bike_SpinButton).performClick();
        dialogSaying(R.string.Fest_Slot_Spin_Failed_Text).findViewById(R.id.Dialog_Single_Button).performClick();
        shadowOf(network).setActiveNetworkInfo(online);
        // The stand-in's machine gives a part on every third spin.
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

    /** Reaching the top level right after a gain of xp fills the level bar with yellow alone. */
    @Test
    public void theLevelBarIsFullAtTheTopLevelAfterAGainOfXp() {
        PlayerLevelXpView bar = new PlayerLevelXpView(RuntimeEnvironment.getApplication(), null);
        bar.setProgress(9, 100, 200, 150, false, 20);
        bar.setProgress(10, 200, 300, 300, true, 0);
        assertEquals(View.GONE, bar.findViewById(R.id.Fest_PlayerLevel_GreenXpSquare).getVisibility());
        assertEquals(0f, ((LinearLayout.LayoutParams) bar.findViewById(R.id.Fest_PlayerLevel_EmptySpace).getLayoutParams()).weight, 0f);
    }

    /**
     * A garage slot shows a part whose bike has no definition, ticked for selection, and is then
     * reused for a chest: the chest shows no checkbox.
     */
    @Test
    public void aGarageSlotReusedForAChestShowsNoCheckbox() {
        Context context = RuntimeEnvironment.getApplication();
        View slot = LayoutInflater.from(context).inflate(R.layout.fest_garage_slot, null);
        GarageSlotViewHolder holder = new GarageSlotViewHolder(slot);
        FestBikePart part = new FestBikePart(Bike.BikeType.REGULAR, FestBikePart.PartType.HELMET, 1, 1, 1);
        holder.bind(context, GarageScreen.GarageMode.DEFAULT, new GarageSlotModel(
                GarageSlotModel.SlotState.INCOMPLETE, null, 0, false, 0, (FestRank) null, part, true, true, true));
        holder.bind(context, GarageScreen.GarageMode.DEFAULT, new GarageSlotModel(
                GarageSlotModel.SlotState.CHEST, null, 1, false, 3, (FestRank) null, null, true, false, false));
        assertEquals(View.GONE, slot.findViewById(R.id.Fest_Garage_Check_Image).getVisibility());
    }
}
