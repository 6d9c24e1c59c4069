/*
 * Shows one owned bike from its FestRank: rarity name and color, image, name, power views or a
 * no-ability note, stars, an in-use badge and the level and XP lines. initViews draws the fixed
 * parts, looks up the three level TextViews and wires three buttons whose listeners hand the bike
 * to the base class push methods for power-up, evolution and catalog details. onLoadBundle then
 * fills the level TextViews, so it relies on initViews having run first. The listeners,
 * onLoadBundle and getTitle all read m_moto.
 */
package com.dorrevo.bikerace.fest.garage;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.BikePower;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.FestSorter;
import com.dorrevo.bikerace.fest.mode.BaseFestMode;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.dorrevo.bikerace.fest.views.MotoPowerInfoView;
import com.xinggang.motofree.R;

public class GarageMotoInfoScreen extends BaseFestMode {

	/**
	 * The ranked bike being shown. Set once by the constructor and read by every listener when it
	 * is clicked.
	 */
	private FestRank m_moto;

	private TextView m_powerLevelText;
	private TextView m_xpNextLevelText;
	private TextView m_levelMaxText;

	private int[] m_starIds = new int[] { R.id.Fest_Moto_Info_Star_1,
			R.id.Fest_Moto_Info_Star_2, R.id.Fest_Moto_Info_Star_3,
			R.id.Fest_Moto_Info_Star_4, R.id.Fest_Moto_Info_Star_5 };

	/**
	 * Four power views. Slots with no matching effect are made INVISIBLE, so the layout keeps
	 * their space.
	 */
	private int[] m_powerIds = new int[] { R.id.Fest_Mode_Garage_Moto_Info_Power_1,
			R.id.Fest_Mode_Garage_Moto_Info_Power_2,
			R.id.Fest_Mode_Garage_Moto_Info_Power_3,
			R.id.Fest_Mode_Garage_Moto_Info_Power_4 };

	public GarageMotoInfoScreen(FestRank motoObject,
			FestActivity festActivity, FestModeManager modeManager) {
		super(festActivity, modeManager);
		m_moto = motoObject;
	}

	/**
	 * The listener fields are created before the constructor stores m_moto, but they read m_moto
	 * only when clicked, so they see the stored bike.
	 */
	private View.OnClickListener m_powerupClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {	
			pushPowerUp(m_moto);
		}
	};
	
	private View.OnClickListener m_evolutionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FestManager festManager = FestManager.getInstance();

			// When the bike cannot evolve, the message depends on its category. At 5 or more the
			// no-evolution message is shown; below 5 the ingredient message is shown.
			if (festManager.getFusionManager().hasRecipe(m_moto.getBike())) {
				// The whole rank is passed, so the evolution screen gets this bike's level and XP
				// as well as its type.
				pushEvolution(m_moto);
			} else {

				if (m_moto.getCategory() >= 5) {
					GenericDialog alert = new GenericDialog(
							activity,
							activity
							.getString(R.string.Fest_Garage_Evolution_BikeNoEvolution),
							activity.getString(R.string.General_OK), null);
					alert.show();
				} else {
					GenericDialog alert = new GenericDialog(
							activity,
							activity
							.getString(R.string.Fest_Garage_Evolution_BikeNoEvolution_Ingredient),
							activity.getString(R.string.General_OK), null);
					alert.show();
				}
			}
		}
	};
	
	private View.OnClickListener m_catalogClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the bike type is passed, not this rank's level or XP.
			pushCatalogDetails(m_moto.getBike());
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.fest_mode_garage_moto_info;
	}

	@Override
	protected void initViews() {

		// All view setup sits inside this check. When m_moto is null, the buttons stay unwired and
		// the layout keeps its default content.
		if (m_moto != null) {
			ImageView powerup = (ImageView) rootView
					.findViewById(R.id.Fest_Mode_Garage_Moto_Info_Powerup);
			powerup.setOnClickListener(m_powerupClickListener);
			
			ImageView evolution = (ImageView) rootView
					.findViewById(R.id.Fest_Mode_Garage_Moto_Info_Evolution);
			evolution.setOnClickListener(m_evolutionClickListener);
			
			ImageView catalog = (ImageView) rootView
					.findViewById(R.id.Fest_Bike_Mode_Catalog_Button);
			catalog.setOnClickListener(m_catalogClickListener);

			TextView rarityText = (TextView) rootView
					.findViewById(R.id.Fest_Moto_Rarity_Text);
			rarityText.setText(FestResources.getRarityName(activity,
					m_moto.getRarity()));
			rarityText.setTextColor(FestResources.getRarityColor(activity,
					m_moto.getRarity()));

			ImageView motoImage = (ImageView) rootView
					.findViewById(R.id.Fest_Moto_Info_Image);
			motoImage.setImageResource(FestResources.getFestItemIcon(m_moto
					.getDefinition().getBike()));

			TextView motoName = (TextView) rootView
					.findViewById(R.id.Fest_Moto_Name_Text);
			motoName.setText(" " + m_moto.getDefinition().getName() + " ");

			m_powerLevelText = (TextView) rootView
					.findViewById(R.id.Fest_Mode_Garage_Moto_Info_Level_Text);
			m_xpNextLevelText = (TextView) rootView
					.findViewById(R.id.Fest_Bike_Mode_Info_Xp_Next_Level);
			m_levelMaxText = (TextView) rootView
					.findViewById(R.id.Fest_Bike_Mode_Info_Level_Max);

			// With one effect, power slot 1 gets its type and slots 2 to 4 turn INVISIBLE.
			BikePower[] bikePowers = m_moto.getDefinition().getEffects();
			for (int i = 0; i < m_powerIds.length; i++) {
				MotoPowerInfoView powerView = (MotoPowerInfoView) rootView
						.findViewById(m_powerIds[i]);

				if (bikePowers != null && i < bikePowers.length) {
					powerView.setType(bikePowers[i]);
				} else {
					powerView.setVisibility(View.INVISIBLE);
				}
			}
			
			TextView noAbilityText = (TextView) rootView
					.findViewById(R.id.Fest_Mode_Garage_Moto_Info_No_Ability_Text);
			
			// Shown when there are no effects, whether the array is null or empty, and hidden
			// otherwise, so the note and the power views never show together.
			if (bikePowers == null || bikePowers.length == 0) {
				noAbilityText.setVisibility(View.VISIBLE);
			} else {
				noAbilityText.setVisibility(View.INVISIBLE);
			}

			// Star count comes from the category and the icon from the rarity. For example,
			// category 2 shows stars 1 and 2, and stars 3 to 5 keep their space.
			int stars = m_moto.getCategory();
			for (int i = 0; i < m_starIds.length; i++) {
				ImageView starView = (ImageView) rootView
						.findViewById(m_starIds[i]);
				starView.setImageResource(FestResources.getStarIcon(m_moto
						.getRarity()));

				if (i < stars) {
					starView.setVisibility(View.VISIBLE);
				} else {
					starView.setVisibility(View.INVISIBLE);
				}
			}

			View bikeInUse = rootView
					.findViewById(R.id.Fest_Bike_Mode_Info_In_Use);
			// The in-use badge is shown only when this bike is absent from
			// FestSorter.unsubscribedDefinitions().
			if (FestSorter.unsubscribedDefinitions().contains(m_moto)) {
				bikeInUse.setVisibility(View.GONE);
			} else {
				bikeInUse.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected boolean isDelayedLoad() {
		return false;
	}

	@Override
	public void onHideContent() {

	}

	@Override
	public void onLoadBundle(Bundle extras) {

		// Max level requires the level to equal the level count exactly. Any other value takes the
		// level and XP branch.
		if (m_moto.getLevel() == m_moto.getDefinition().getLevelCount()) {
			// Show max level
			m_powerLevelText
					.setText(activity.getString(R.string.Fest_Bike_Mode_Title_MaxLevel));
			// Both lines are hidden at max level, since no next level is left to count toward.
			m_xpNextLevelText.setVisibility(View.INVISIBLE);
			m_levelMaxText.setVisibility(View.INVISIBLE);
		} else {
			// Show level and xp
			m_powerLevelText.setText(activity.getString(
					R.string.Fest_Bike_Mode_Info_Level, m_moto.getLevel()));
			// The value from getRemainingToPrevious is what fills the XP-to-next-level line.
			m_xpNextLevelText
					.setText(activity.getString(
							R.string.Fest_Bike_Mode_Info_Xp_Next_Level,
							m_moto.getRemainingToPrevious()));
			// For example, a bike at level 3 with a level count of 10 shows level 3 and a maximum
			// of 10.
			m_levelMaxText.setText(activity.getString(
					R.string.Fest_Bike_Mode_Info_Level_Max, m_moto
					.getDefinition().getLevelCount()));
		}
	}

	@Override
	public void onShowContent() {

	}

	@Override
	public String getTitle() {
		// The title is the bike's own name, not a fixed string as on the catalog screens.
		return m_moto.getDefinition().getName();
	}

}
