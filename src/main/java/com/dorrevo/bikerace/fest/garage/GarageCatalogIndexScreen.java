/*
 * Lists the bike catalog as six cards: one for every bike and one for each star count from 1 to 5.
 * initViews finds the cards in rootView, and onLoadBundle, which needs those fields, binds each
 * card to its number and a click listener. A click asks the FestManager catalog for the matching
 * bikes and passes the list and the number to pushCatalogSelection.
 */
package com.dorrevo.bikerace.fest.garage;

import android.os.Bundle;
import android.view.View;

import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.mode.BaseFestMode;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.views.CatalogIndexCardView;
import com.xinggang.motofree.R;

public class GarageCatalogIndexScreen extends BaseFestMode {

	/**
	 * The card for all bikes, bound to number 0. The other five use their own star count as their
	 * number.
	 */
	private CatalogIndexCardView m_cardAll;
	private CatalogIndexCardView m_card1Star;
	private CatalogIndexCardView m_card2Stars;
	private CatalogIndexCardView m_card3Stars;
	private CatalogIndexCardView m_card4Stars;
	private CatalogIndexCardView m_card5Stars;

	public GarageCatalogIndexScreen(FestActivity festActivity,
			FestModeManager modeManager) {
		super(festActivity, modeManager);
	}

	@Override
	protected void initViews() {

		m_cardAll = (CatalogIndexCardView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_BikesAll);
		m_card1Star = (CatalogIndexCardView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Bikes1Star);
		m_card2Stars = (CatalogIndexCardView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Bikes2Stars);
		m_card3Stars = (CatalogIndexCardView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Bikes3Stars);
		m_card4Stars = (CatalogIndexCardView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Bikes4Stars);
		m_card5Stars = (CatalogIndexCardView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Bikes5Stars);
	}

	@Override
	protected boolean isDelayedLoad() {
		return false;
	}
	
	@Override
	public void onLoadBundle(Bundle extras) {

		// Each card gets the same number in bind and in its listener, so what a card shows and the
		// list it opens stay in step. The bundle is not read.
		m_cardAll.bind(0, createCardListener(0));
		m_card1Star.bind(1, createCardListener(1));
		m_card2Stars.bind(2, createCardListener(2));
		m_card3Stars.bind(3, createCardListener(3));
		m_card4Stars.bind(4, createCardListener(4));
		m_card5Stars.bind(5, createCardListener(5));
	}

	@Override
	public void onHideContent() {
	}

	@Override
	public void onShowContent() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fest_mode_garage_catalog;
	}

	@Override
	protected String getTitle() {
		return activity.getString(R.string.Fest_Mode_Garage_Catalog);
	}
	
	// Index 0 lists every bike, any other index lists the bikes with that many stars
	private View.OnClickListener createCardListener(final int index) {
		// The catalog is queried when the card is clicked, not when the screen loads, so the list
		// reflects the catalog at click time.
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (index == 0) {
					// The number is forwarded as it is, so 0 reaches pushCatalogSelection for the
					// list of all bikes.
					pushCatalogSelection(FestManager.getInstance().getCatalog().getAllBikes(), index);
				} else {
					pushCatalogSelection(FestManager.getInstance().getCatalog().getBikesByCategory(index), index);
				}
			}
		};
	}
}
