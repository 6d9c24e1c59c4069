/*
 * Shows information for one bike type: initViews passes the type to a PartInfoView and looks up
 * the catalog definition for it. The definition's name becomes the screen title.
 */
package com.dorrevo.bikerace.fest.garage;

import android.os.Bundle;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.mode.BaseFestMode;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.views.PartInfoView;
import com.xinggang.motofree.R;

public class PartInfoScreen extends BaseFestMode {
    /**
     * Bike type given to the constructor; initViews uses it for both the view and the catalog
     * lookup.
     */
    private Bike.BikeType partData;
    /**
     * Catalog definition fetched in initViews.
     */
    private FestRank.FestDefinition part;

    public PartInfoScreen(Bike.BikeType bikeType, FestActivity activity, FestModeManager modeManager) {
        super(activity, modeManager);
        this.partData = bikeType;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fest_mode_garage_moto_part_info;
    }

    @Override
    protected void initViews() {
        ((PartInfoView) rootView.findViewById(R.id.Fest_Mode_Garage_Moto_Part_Info)).setup(partData);

        // getTitle reads this value, so it relies on initViews having run first.
        part = FestManager.getInstance().getCatalog().getBikeInfo(partData);
    }

    @Override
    protected boolean isDelayedLoad() {
        return false;
    }

    @Override
    public void onHideContent() {

    }

    @Override
    public void onLoadBundle(Bundle bundle) {

    }

    @Override
    public String getTitle() {
        return part.getName();
    }

    @Override
    public void onShowContent() {
    }
}
