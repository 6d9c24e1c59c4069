/*
 * Shows the catalog entry for one bike: a main card with image, name, rarity label and color, a
 * star row and up to four power icons, plus the bikes it evolves into (up to three slots) and the
 * one or two bikes it evolves from. The constructor stores the starting bike, initViews looks up
 * every view from rootView and takes the FestManager singleton, and onLoadBundle renders through
 * showBike, which needs those views and the manager to be set first. Each evolution card gets a
 * listener that calls showBike again with its own bike, so browsing the chain redraws this same
 * screen in place instead of opening a new one.
 */
package com.dorrevo.bikerace.fest.garage;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.fest.FestBikeSet;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank.FestDefinition;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.BikePower;
import com.dorrevo.bikerace.fest.mode.BaseFestMode;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.views.CatalogDetailsCardView;
import com.xinggang.motofree.R;

public class GarageCatalogDetailsScreen extends BaseFestMode {
	
	/**
	 * The two "from" cards hold the ingredient bikes of the recipe that yields the shown bike, and
	 * the three "to" cards hold the results of recipes that use it.
	 */
	private CatalogDetailsCardView m_evolutionFromBike1;
	private CatalogDetailsCardView m_evolutionFromBike2;
	private CatalogDetailsCardView m_evolutionToBike1;
	private CatalogDetailsCardView m_evolutionToBike2;
	private CatalogDetailsCardView m_evolutionToBike3;
	
	private View m_cardContainer;
	private View m_evolutionFromContainer;
	private View m_evolutionFromPlus;
	private View m_evolutionToBike1Container;
	private View m_evolutionToBike2Container;
	private View m_evolutionToBike3Container;
	
	private TextView m_bikeCategoryText;
	private TextView m_cardTitleText;
	
	private ImageView m_cardImage;
	
	/**
	 * The bike shown first. Only the constructor sets it; clicking an evolution card redraws the
	 * views but leaves this field unchanged.
	 */
	private BikeType m_bike;
	
	/**
	 * Five star views in display order. Slot i is shown when the category is greater than i.
	 */
	private int[] m_starIds = new int[] {R.id.Fest_Mode_Garage_Catalog_Details_Main_Card_Star_1, R.id.Fest_Mode_Garage_Catalog_Details_Main_Card_Star_2, 
			R.id.Fest_Mode_Garage_Catalog_Details_Main_Card_Star_3, R.id.Fest_Mode_Garage_Catalog_Details_Main_Card_Star_4, R.id.Fest_Mode_Garage_Catalog_Details_Main_Card_Star_5};
	
	/**
	 * Four power icon slots. Effects past the fourth have no slot and are not shown.
	 */
	private int[] m_powerIds = new int[] {R.id.Fest_Mode_Garage_Moto_Evolution_Power_1, R.id.Fest_Mode_Garage_Moto_Evolution_Power_2, 
			R.id.Fest_Mode_Garage_Moto_Evolution_Power_3, R.id.Fest_Mode_Garage_Moto_Evolution_Power_4};
	
	private FestManager m_festManager;

	public GarageCatalogDetailsScreen(BikeType bike, FestActivity festActivity, FestModeManager modeManager) {
		super(festActivity, modeManager);
		m_bike = bike;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fest_mode_garage_catalog_details;
	}

	@Override
	protected void initViews() {
		
		m_cardContainer = rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Main_Card_Container);
		
		m_bikeCategoryText = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Main_Bike_Category);
		m_cardTitleText = (TextView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Main_Card_Title);
		m_cardImage = (ImageView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Main_Card_Image);
		
		m_evolutionFromContainer = rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Evolves_From_Container);
		
		m_evolutionFromBike1 = (CatalogDetailsCardView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Evolves_From_Bike1);
		m_evolutionFromBike2 = (CatalogDetailsCardView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Evolves_From_Bike2);
		m_evolutionFromPlus = rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Evolves_From_Plus);
		
		m_evolutionToBike1 = (CatalogDetailsCardView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Evolves_To_Bike1);
		m_evolutionToBike2 = (CatalogDetailsCardView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Evolves_To_Bike2);
		m_evolutionToBike3 = (CatalogDetailsCardView) rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Evolves_To_Bike3);
		
		m_evolutionToBike1Container = rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Evolves_To_Bike1_Container);
		m_evolutionToBike2Container = rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Evolves_To_Bike2_Container);
		m_evolutionToBike3Container = rootView.findViewById(R.id.Fest_Mode_Garage_Catalog_Details_Evolves_To_Bike3_Container);
		
		// Kept in a field because showBike and bindBikeCard both query it on every redraw,
		// including redraws started by clicks.
		m_festManager = FestManager.getInstance();
	}

	@Override
	protected boolean isDelayedLoad() {
		return false;
	}
	
	@Override
	public void onLoadBundle(Bundle extras) {

		// The bundle is not read. The bike comes from the constructor.
		showBike(m_bike);
	}

	@Override
	public void onHideContent() {
	}

	@Override
	public void onShowContent() {
	}
	
	@Override
	protected String getTitle() {
		return activity.getString(R.string.Fest_Mode_Garage_Catalog_Details);
	}
	
	/**
	 * Redraws every section for the given bike. Each visibility is set on every call because the
	 * same views are reused when the user clicks from bike to bike.
	 */
	private void showBike(BikeType bike) {
		bindBikeCard(bike);
		
		// Only the first three recipes get a slot. With four, slots 1 to 3 are filled, the fourth
		// is skipped because no branch matches i == 4, and i ends at 5, so the hide loop below
		// does nothing.
		FestBikeSet[] evolutionSets = m_festManager.getFusionManager().findRecipes(bike);
		int i = 1;
		for (FestBikeSet evolutionSet : evolutionSets) {
			if (i == 1) {
				m_evolutionToBike1Container.setVisibility(View.VISIBLE);
				m_evolutionToBike1.bind(evolutionSet.getSelectedBike(), createClickListener(evolutionSet.getSelectedBike()));
			} else if (i == 2) {
				m_evolutionToBike2Container.setVisibility(View.VISIBLE);
				m_evolutionToBike2.bind(evolutionSet.getSelectedBike(), createClickListener(evolutionSet.getSelectedBike()));
			} else if (i == 3) {
				m_evolutionToBike3Container.setVisibility(View.VISIBLE);
				m_evolutionToBike3.bind(evolutionSet.getSelectedBike(), createClickListener(evolutionSet.getSelectedBike()));
			}
			
			i++;
		}
		
		// Hide the evolution slots that were not filled
		for ( ; i <= 3; i++) {
			// Starts from the first unused slot. With one recipe, i is 2 here, so slots 2 and 3
			// are hidden; with none, all three are hidden.
			if (i == 1) {
				m_evolutionToBike1Container.setVisibility(View.GONE);
			} else if (i == 2) {
				m_evolutionToBike2Container.setVisibility(View.GONE);
			} else if (i == 3) {
				m_evolutionToBike3Container.setVisibility(View.GONE);
			}
		}
		
		// The set found here is shown as the bike's origin. Null means nothing evolves into it, so
		// the whole "from" section is hidden.
		FestBikeSet fatherBikeSet = m_festManager.getFusionManager().findRecipe(bike);
		if (fatherBikeSet != null) {
			m_evolutionFromContainer.setVisibility(View.VISIBLE);
			BikeType[] fatherBikeRoot = fatherBikeSet.getBikes();
			
			if (fatherBikeRoot.length == 1) {
				m_evolutionFromBike1.bind(fatherBikeRoot[0], createClickListener(fatherBikeRoot[0]));
				m_evolutionFromPlus.setVisibility(View.GONE);
				m_evolutionFromBike2.setVisibility(View.GONE);
			} else if (fatherBikeRoot.length == 2) {
				m_evolutionFromBike1.setVisibility(View.VISIBLE);
				m_evolutionFromBike1.bind(fatherBikeRoot[0], createClickListener(fatherBikeRoot[0]));
				m_evolutionFromPlus.setVisibility(View.VISIBLE);
				m_evolutionFromBike2.setVisibility(View.VISIBLE);
				m_evolutionFromBike2.bind(fatherBikeRoot[1], createClickListener(fatherBikeRoot[1]));
			}
		} else {
			m_evolutionFromContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * A null bike returns at once and leaves the card as it was. When the catalog has no entry,
	 * only the image is updated; the title, category and stars keep their old values and every
	 * power slot is hidden.
	 */
	private void bindBikeCard(BikeType bike) {
		if (bike == null) {
			return;
		}
		
		FestDefinition recipe = m_festManager.getCatalog().getBikeInfo(bike);
		
		m_cardContainer.setVisibility(View.VISIBLE);
		m_cardImage.setImageResource(FestResources.getFestItemIcon(bike));
		
		if (recipe != null) {
			m_cardTitleText.setText(recipe.getName());
			m_bikeCategoryText.setText(FestResources.getRarityName(activity, recipe.getRarity()));
			m_bikeCategoryText.setTextColor(FestResources.getRarityColor(activity, recipe.getRarity())); 
			
			// Star count comes from the category, while the star icon comes from the rarity.
			// For example, category 3 shows stars 1 to 3 and collapses 4 and 5 with GONE.
			int stars = recipe.getCategory();
			for (int i = 0; i < m_starIds.length; i++) {
				ImageView starView = (ImageView) rootView.findViewById(m_starIds[i]);
				starView.setImageResource(FestResources.getStarIcon(recipe.getRarity()));

				if (stars > i) {
					starView.setVisibility(View.VISIBLE);
				} else {
					starView.setVisibility(View.GONE);
				}
			}
		}
				
		// With no catalog entry the array stays null and all four slots go GONE. With two effects,
		// slots 1 and 2 get icons and slots 3 and 4 collapse.
		BikePower[] bikePowers = recipe != null ? recipe.getEffects() : null;
		for (int i = 0; i < m_powerIds.length; i++) {
			ImageView powerView = (ImageView) rootView.findViewById(m_powerIds[i]);
			
			if (bikePowers != null && i < bikePowers.length) {
				powerView.setVisibility(View.VISIBLE);
				powerView.setImageResource(FestResources.getAbilityIcon(activity, bikePowers[i]));
			} else {
				powerView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The bike is captured as final so each card keeps its own bike. A click redraws with showBike
	 * rather than opening a new screen.
	 */
	private View.OnClickListener createClickListener(final BikeType bikeTypeBy) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBike(bikeTypeBy);
			}
		};
	}
}
