/*
 * Sells gems in three ways: six store products whose ids come from string resources and go to the
 * activity's buyProduct, one gem for coins at a price from remote config, and gems for watching a
 * rewarded video through AdManager. createViews wires each of the eight item views to its gem
 * count in gemValues and to its listener. onEnter and onPreShow do nothing, so the page is fully
 * set up when it is created. getGemValue maps a store product id back to its gem count.
 */
package com.dorrevo.bikerace.worldcup.shop;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.activities.WorldCupShopActivity;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.dorrevo.bikerace.worldcup.views.WorldCupGemItemView;
import com.xinggang.motofree.R;

public class GemShopPage extends ShopPage {
	
	/**
	 * Entries 0 to 5 follow PRODUCT_IDS and the first six item views; entry 6 is the coin item and
	 * entry 7 the video item.
	 */
	private static final int[] gemValues = { 1, 6, 12, 30, 60, 86, 1, 2 };
	
	private WorldCupGemItemView[] gemItemViews = new WorldCupGemItemView[8];
	
	private GameProgress playerProfile;
	private AppRemoteConfig remoteConfig;

	public GemShopPage(WorldCupShopActivity activity) {
		super(activity);
		
		BikeRaceApplication application = (BikeRaceApplication) activity.getApplication();
		
		playerProfile =GameProgress.getInstance();
		remoteConfig = AppRemoteConfig.getInstance();		
	}

	@Override
	public int getLayoutId() {
		return R.layout.worldcup_store_gemshop;
	}
	
	@Override
	public void createViews() {
		Resources resources = activity.getResources();
		
		gemItemViews[0] = (WorldCupGemItemView) rootView.findViewById(R.id.GemShop_item1);
		gemItemViews[0].setPurchaseListener(new PurchaseClickListener(resources.getString(R.string.Shop_Item_WorldCup_1GemID)));
		gemItemViews[0].setGemValue(gemValues[0]);
		
		gemItemViews[1] = (WorldCupGemItemView) rootView.findViewById(R.id.GemShop_item2);
		gemItemViews[1].setPurchaseListener(new PurchaseClickListener(resources.getString(R.string.Shop_Item_WorldCup_2GemID)));
		gemItemViews[1].setGemValue(gemValues[1]);
		
		gemItemViews[2] = (WorldCupGemItemView) rootView.findViewById(R.id.GemShop_item3);
		gemItemViews[2].setPurchaseListener(new PurchaseClickListener(resources.getString(R.string.Shop_Item_WorldCup_3GemID)));
		gemItemViews[2].setGemValue(gemValues[2]);
		
		gemItemViews[3] = (WorldCupGemItemView) rootView.findViewById(R.id.GemShop_item4);
		gemItemViews[3].setPurchaseListener(new PurchaseClickListener(resources.getString(R.string.Shop_Item_WorldCup_4GemID)));
		gemItemViews[3].setGemValue(gemValues[3]);
		
		gemItemViews[4] = (WorldCupGemItemView) rootView.findViewById(R.id.GemShop_item5);
		gemItemViews[4].setPurchaseListener(new PurchaseClickListener(resources.getString(R.string.Shop_Item_WorldCup_5GemID)));
		gemItemViews[4].setGemValue(gemValues[4]);
		
		gemItemViews[5] = (WorldCupGemItemView) rootView.findViewById(R.id.GemShop_item6);
		gemItemViews[5].setPurchaseListener(new PurchaseClickListener(resources.getString(R.string.Shop_Item_WorldCup_6GemID)));
		gemItemViews[5].setGemValue(gemValues[5]);
		
		gemItemViews[6] = (WorldCupGemItemView) rootView.findViewById(R.id.GemShop_item_coin_1);
		gemItemViews[6].setPurchaseListener(coinBuyListener);
		gemItemViews[6].setGemValue(gemValues[6]);
		// The price shown is read from remote config when the view is created; the click listener
		// reads it again.
		gemItemViews[6].setPriceInCoins(remoteConfig.getGemCoinPrice());
		
		gemItemViews[7] = (WorldCupGemItemView) rootView.findViewById(R.id.GemShop_item_video_1);
		gemItemViews[7].setPurchaseListener(videoBuyListener);
		// The video item's displayed price text comes from a string resource, not from remote
		// config.
		gemItemViews[7].setPrice(resources.getString(R.string.Shop_Item_WorldCup_2CoinPrice));
		gemItemViews[7].setGemValue(gemValues[7]);
	}
	
	/** The store's gem packs, in the order of gemValues. */
	public static final int[] PRODUCT_IDS = { R.string.Shop_Item_WorldCup_1GemID, R.string.Shop_Item_WorldCup_2GemID,
			R.string.Shop_Item_WorldCup_3GemID, R.string.Shop_Item_WorldCup_4GemID,
			R.string.Shop_Item_WorldCup_5GemID, R.string.Shop_Item_WorldCup_6GemID };

	/**
	 * The gems a store product of this page gives (its place among the product ids), or 0 for a
	 * product id that is not one of them.
	 */
	public static int getGemValue(Resources resources, String productId) {
		for (int i = 0; i < PRODUCT_IDS.length; i++) {
			// Compares resolved strings: an id equal to the text of Shop_Item_WorldCup_3GemID
			// matches index 2 and returns 12.
			if (resources.getString(PRODUCT_IDS[i]).equals(productId)) {
				return gemValues[i];
			}
		}
		// The coin and video items have no product id, so their values are never returned here.
		return 0;
	}

	@Override
	public void onEnter(Bundle bundle) {
	}
	
	@Override
	public void onPreShow() {
	}

	private class PurchaseClickListener implements View.OnClickListener {

		String productId;
		
		public PurchaseClickListener(String productId) {
			this.productId = productId;
		}

		@Override
		public void onClick(View view) {
			if (GemShopPage.this.activity != null) {
			
				// The product id is passed on to the activity, which carries out the store
				// purchase.
				GemShopPage.this.activity.buyProduct(productId);
			}
		}
	}
	
	private View.OnClickListener coinBuyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WorldCupManager manager = WorldCupManager.getInstance();
			
			// Read at click time: with a price of 500 and 600 coins, the player ends with 100
			// coins and one more gem; with 499 coins nothing changes.
			int price = remoteConfig.getGemCoinPrice();
			
			if (manager.getCoins() >= price) {
				playerProfile.addPurchasedGems(1);
				playerProfile.addCoins(-price);
				activity.updateCurrencyViews();
			}
		}
	};
	
	private View.OnClickListener videoBuyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The bundle marks the launch as a rewarded video, names this shop activity as the one
			// to return to, and records when it was created; AdManager receives it together with
			// the activity.
			Bundle returnBundle = (new ActivityIntents.ExtrasBuilder()).withRewardedVideoAd(true).
					withReturnToActivity(WorldCupShopActivity.class).
					withIntentCreationTimeNow().
					getBundle();
			
			// Both runnables call WorldCupManager only, so neither touches this page's views.
			final Runnable grantGems = new Runnable() {
				@Override
				public void run() {
					WorldCupManager.getInstance().grantVideoGems();
				}
			};
			
			final Runnable onFailed = new Runnable() {
				@Override
				public void run() {
					WorldCupManager.getInstance().onVideoGemsFailed();
				}
			};
			
			AdManager adManager = AdManager.getInstance();
			// The reward runnable grants the video gems. onFailed is handed to showRewardedVideo
			// and reports failure through WorldCupManager.
			adManager.setRewardAction(grantGems,"WorldTour_VideoCoins");
			adManager.showRewardedVideo(activity, returnBundle, onFailed);
		}
	};

	@Override
	public void onPause() {
	}

	@Override
	protected boolean isDelayed() {
		return false;
	}
}
