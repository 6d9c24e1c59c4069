/*
 * Gives garage-side screens shared helpers that each build a new garage-family screen (catalog,
 * part info, bike info, evolution, power-up or a custom selection) and hand it to the
 * FestModeManager. Most helpers call addModeView, which deactivates and detaches the current top
 * screen but keeps it on the stack, so back navigation can return to it. pushGarageWithBundle
 * instead goes through pushMode, which empties the whole stack first. Every subclass reports
 * itself as the GARAGE mode.
 */
package com.dorrevo.bikerace.fest.mode;

import android.os.Bundle;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.fest.FestBikePart;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.garage.GarageCatalogDetailsScreen;
import com.dorrevo.bikerace.fest.garage.GarageCatalogIndexScreen;
import com.dorrevo.bikerace.fest.garage.GarageEvolutionMode;
import com.dorrevo.bikerace.fest.garage.GarageMotoInfoScreen;
import com.dorrevo.bikerace.fest.garage.GaragePowerUpScreen;
import com.dorrevo.bikerace.fest.garage.GarageScreen;
import com.dorrevo.bikerace.fest.garage.PartInfoScreen;

import java.util.List;

public abstract class BaseFestMode extends FestBackScreen {
    public BaseFestMode(FestActivity activity, FestModeManager viewManager) {
        super(activity, viewManager);
    }

    protected void pushCatalogIndex() {
        GarageCatalogIndexScreen catalogScreen = new GarageCatalogIndexScreen(activity, viewManager);
        this.viewManager.addModeView(catalogScreen, null);
    }

    protected void showTournaments() {
        viewManager.showTournaments(null);
    }


    /**
     * Builds a GarageScreen separate from the instance FestModeManager registers for the GARAGE
     * tab. The selection is set before the push, so the showView call made by addModeView already
     * has it.
     */
    protected void pushGarageSelection(List<FestRank> ranks, List<FestBikePart> parts, GarageScreen.SlotSelection type) {
        GarageScreen screen = new GarageScreen(this.activity, this.viewManager);
        screen.setCustomSelection(ranks, parts, type);
        this.viewManager.addModeView(screen, null);
    }

    protected void pushPartInfo(Bike.BikeType type) {
        PartInfoScreen screen = new PartInfoScreen(type, this.activity, this.viewManager);
        this.viewManager.addModeView(screen, null);
    }


    protected void pushMotoInfo(FestRank rank) {
        GarageMotoInfoScreen detailScreen = new GarageMotoInfoScreen(rank, this.activity, this.viewManager);
        this.viewManager.addModeView(detailScreen, null);
    }

    /**
     * Unlike the other helpers, this empties the mode stack before showing the garage, so back
     * does not return to the calling screen. The rank's name travels under the "BIKE_ID_MOTOINFO"
     * key and is passed to the new screen's showView.
     */
    protected void pushGarageWithBundle(FestRank rank) {
        GarageScreen garageScreen = new GarageScreen(this.activity, this.viewManager);
        Bundle garageBundle = new Bundle();
        garageBundle.putString("BIKE_ID_MOTOINFO", rank.getName());
        this.viewManager.pushMode(garageScreen, garageBundle);
    }

    protected void pushEvolution(FestRank rank) {
        GarageEvolutionMode evolutionScreen = new GarageEvolutionMode(rank, this.activity, this.viewManager);
        this.viewManager.addModeView(evolutionScreen, null);
    }

    /**
     * Follows the same pattern as pushGarageSelection: a fresh GarageScreen is configured with the
     * bike list and rank number before it is pushed.
     */
    protected void pushCatalogSelection(List<Bike.BikeType> bikes, int rank) {
        GarageScreen garage = new GarageScreen(this.activity, this.viewManager);
        garage.setCatalogSelection(bikes, rank);
        this.viewManager.addModeView(garage, null);
    }

    protected void pushCatalogDetails(Bike.BikeType type) {
        GarageCatalogDetailsScreen catalogScreen = new GarageCatalogDetailsScreen(type, this.activity, this.viewManager);
        this.viewManager.addModeView(catalogScreen, null);
    }

    protected void pushPowerUp(FestRank rank) {
        GaragePowerUpScreen powerUpScreen = new GaragePowerUpScreen(rank, this.activity, this.viewManager);
        this.viewManager.addModeView(powerUpScreen, null);
    }

    /**
     * Final, so every subclass reports GARAGE. The manager passes this value to updateTabs when it
     * re-shows a stacked screen after a sync.
     */
    @Override
    public final FestModeManager.Mode getScreenType() {
        return FestModeManager.Mode.GARAGE;
    }
}
