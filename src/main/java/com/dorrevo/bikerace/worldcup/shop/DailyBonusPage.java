/*
 * Shows a five-day daily bonus as five item views that share one collect listener, plus a close
 * button that returns to the bike page. onEnter reads the current day and whether a bonus is
 * pending from the DailyBonusManager and passes a day number to each view. It shows the close
 * button only when no bonus is pending. Collecting a bonus updates the activity's currency views
 * and runs onEnter again.
 */
package com.dorrevo.bikerace.worldcup.shop;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorrevo.bikerace.activities.WorldCupShopActivity;
import com.dorrevo.bikerace.worldcup.DailyBonusManager;
import com.dorrevo.bikerace.worldcup.SlotType;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.dorrevo.bikerace.worldcup.views.WorldCupDailyBonusItemView;
import com.xinggang.motofree.R;

public class DailyBonusPage extends ShopPage {
	
	private DailyBonusManager bonusManager;

	/**
	 * Five slots; createViews fills each one and onEnter iterates over all of them.
	 */
	private WorldCupDailyBonusItemView[] dayViews = new WorldCupDailyBonusItemView[5];
	private WorldCupShopActivity shopActivity;
	private Button closeButton;
	
	private int currentDay = 1;

	public DailyBonusPage(WorldCupShopActivity activity) {
		super(activity);	
		this.shopActivity = activity;
		bonusManager = WorldCupManager.getInstance().getDailyBonusManager();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.worldcup_store_daily_bonus;
	}

	@Override
	protected void createViews() {
		
		dayViews[0] = (WorldCupDailyBonusItemView) rootView.findViewById(R.id.daily_bonus_mode_1day);
		dayViews[0].setCollectListener(collectListener);
		dayViews[1] = (WorldCupDailyBonusItemView) rootView.findViewById(R.id.daily_bonus_mode_2day);
		dayViews[1].setCollectListener(collectListener);
		dayViews[2] = (WorldCupDailyBonusItemView) rootView.findViewById(R.id.daily_bonus_mode_3day);
		dayViews[2].setCollectListener(collectListener);
		dayViews[3] = (WorldCupDailyBonusItemView) rootView.findViewById(R.id.daily_bonus_mode_4day);
		dayViews[3].setCollectListener(collectListener);
		dayViews[4] = (WorldCupDailyBonusItemView) rootView.findViewById(R.id.daily_bonus_mode_5day);
		dayViews[4].setCollectListener(collectListener);
		
		closeButton = (Button) rootView.findViewById(R.id.daily_bonus_mode_close_button);
		closeButton.setOnClickListener(closeListener);
		
		// Populates the views right away; because this page is not delayed, ShopPage.createView
		// calls onEnter again right after.
		onEnter(null);
	}
	
	@Override
	public void onEnter(Bundle bundle) {
		
		currentDay = bonusManager.getCurrentDay();
		
		for (int i = 0; i < dayViews.length; i++) {
			// With a bonus pending, each view is given the day after the manager's current day:
			// day 2 with a bonus waiting passes 3, and day 2 without one passes 2.
			dayViews[i].setCurrentDay(currentDay + (bonusManager.isBonusAvailable() ? 1 : 0));
			dayViews[i].refresh();
		}
		
		// While a bonus is pending, the page cannot be left with this button until the bonus is
		// collected.
		closeButton.setVisibility(bonusManager.isBonusAvailable() ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onPause() {		
	}
	
	private View.OnClickListener closeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (shopActivity != null) shopActivity.showPage(SlotType.Page.BIKE);
		}
	};
	
	private View.OnClickListener collectListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Taps made when no bonus is available do nothing; after a collection, onEnter redraws
			// the days and may show the close button.
			if (bonusManager.isBonusAvailable()) {
				bonusManager.collectBonus();
				shopActivity.updateCurrencyViews();
				onEnter(null);
			}
		}
	};

	@Override
	protected boolean isDelayed() {
		return false;
	}
	
	@Override
	public void onPreShow() {
	}
}
