/*
 * Shows the World Cup bikes as a horizontal row of item views. Bikes not yet available are listed
 * first, and within each group the bike with the cheaper set of items comes first. This page is
 * delayed, so ShopPage runs onPreShow before onEnter: onPreShow inflates a view stub and looks up
 * the thirteen item views, and onEnter returns early until that has happened. onEnter sorts the
 * bikes and binds each view to a bike with select and slot listeners. It then scrolls to a
 * requested bike and marks the current one; the select listener writes the chosen bike to
 * GameProgress and calls onEnter again to redraw.
 */
package com.dorrevo.bikerace.worldcup.shop;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.HorizontalScrollView;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.WorldCupShopActivity;
import com.dorrevo.bikerace.worldcup.CupCatalog;
import com.dorrevo.bikerace.worldcup.CupItemKey;
import com.dorrevo.bikerace.worldcup.SlotType;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.dorrevo.bikerace.worldcup.views.WorldCupBikeItemView;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BikeShopPage extends ShopPage {
	
	/**
	 * A copy of the event types that is reordered in place on each onEnter; it is sized like
	 * bikeViews, so index i in both refers to the same row position.
	 */
	private List<BikeType> bikes = new ArrayList<BikeType>(Bike.eventTypes);
	/**
	 * Filled in onPreShow; a slot stays null if its view was not found, and both loops in onEnter
	 * skip null slots.
	 */
	private WorldCupBikeItemView[] bikeViews = new WorldCupBikeItemView[Bike.eventTypes.size()];
	
	private GameProgress playerProfile;
	/**
	 * Set by the first onPreShow even when no stub is found, so the lookup runs at most once;
	 * onEnter does nothing while this is false.
	 */
	private boolean viewsInflated = false; 
	
	// Bikes not yet available come first; otherwise the cheaper set of items comes first.
	private Comparator<BikeType> bikeOrder = new Comparator<BikeType>() {
		@Override
		public int compare(BikeType first, BikeType second) {
			boolean firstIsPurchased = playerProfile.isBikeAvailable(first);
			boolean secondIsPurchased = playerProfile.isBikeAvailable(second);
			
			// A bike for which isBikeAvailable is true gets a positive result and sorts after one
			// for which it is false.
			if (firstIsPurchased && !secondIsPurchased) {
				return 1;
			}
			
			if (secondIsPurchased & !firstIsPurchased) {
				return -1;
			}
			
			// totalPrice returns the negated sum, so a larger value means a cheaper set: with item
			// sums of 30 and 50 the totals are -30 and -50, the first is larger, -1 is returned,
			// and the cheaper bike sorts ahead.
			int firstTotal = totalPrice(first);
			int secondTotal = totalPrice(second);
			
			return (firstTotal > secondTotal) ? -1 : (secondTotal > firstTotal) ? 1 : 0;
		}
	};

	public BikeShopPage(WorldCupShopActivity activity) {
		super(activity);
		// The same singleton is read by the comparator, onEnter and the listeners.
		playerProfile = GameProgress.getInstance();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.worldcup_store_bike;
	}

	@Override
	protected void createViews() {
	}
	
	public void onPreShow() {
		if (!viewsInflated) {			
			final View loadingContainer;
			
			ViewStub stub = (ViewStub) rootView.findViewById(R.id.ShopItem_Stub);
			// A ViewStub replaces itself in its parent when inflated, so a null here means the
			// stub is no longer in the hierarchy and no views are looked up.
			if (stub != null) {
				stub.inflate();
				
				bikeViews[0] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_1);
				bikeViews[1] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_2);
				bikeViews[2] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_3);
				bikeViews[3] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_4);
				bikeViews[4] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_5);
				bikeViews[5] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_6);
				bikeViews[6] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_7);
				bikeViews[7] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_8);
				bikeViews[8] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_9);
				bikeViews[9] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_10);
				bikeViews[10] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_11);
				bikeViews[11] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_12);
				bikeViews[12] = (WorldCupBikeItemView) rootView.findViewById(R.id.Shop_Item_WorldCup_13);
				
				loadingContainer = rootView.findViewById(R.id.ShopItem_LoadingContainer);
				// Hidden once the item views exist.
				loadingContainer.setVisibility(View.GONE);
			}
			
			viewsInflated = true;
		}
	}
	
	@Override
	public void onEnter(Bundle bundle) {
		if (!viewsInflated) 
			return;
		
		// Sorted again on each entry because the availability results read by the comparator may
		// differ from the last visit.
		Collections.sort(bikes, bikeOrder);

		BikeType centerBike = null;
		// The bundle is null when the select listener re-enters, so no bike is centred then.
		if (bundle != null) {
			ActivityIntents.ExtrasReader extras = new ActivityIntents.ExtrasReader(bundle);
			centerBike = BikeType.fromIndex(extras.getShopCenter());
		}
		
		for (int i = 0; i < bikeViews.length; i++) {
			if (bikeViews[i] == null) continue;
			BikeType bike = bikes.get(i);
			// The second argument is true when the bike is not available; each view gets new
			// listeners tied to the bike now at its position.
			bikeViews[i].bindBike(bike, !playerProfile.isBikeAvailable(bike), new BikeSelectListener(bike), new SlotClickListener(bike));			
			if (bike.equals(centerBike)) {
				scrollToItem(bikeViews[i]);
			}
		}
		
		GameProgress game = GameProgress.getInstance();
		BikeType currentBike = game.getCurrentBike();

		// A second pass marks the current bike as checked and reuses the availability flag as the
		// complete state.
		for (int i = 0; i < bikeViews.length; i++) {
			if (bikeViews[i] == null) continue;
			BikeType bike = bikes.get(i);
			boolean checked = (currentBike == bike);
			boolean complete = !game.isBikeAvailable(bike);
			bikeViews[i].setCompleteAndChecked(complete, checked);
		}
	}

	private void scrollToItem(final View itemView) {
		
		// Posting to the scroll view defers reading the item's left and right edges to a later
		// pass of the UI thread's message queue.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if(itemView != null) {
					final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.Shop_ScrollView);
					
					if (scrollView == null) return;
					
					scrollView.post(new Runnable() {
						
						@Override
						public void run() {
							// Centres the item: left 400, right 600 and width 800 give (1000 -
							// 800) / 2 = 100, so the visible span 100 to 900 has the item's
							// centre, 500, in its middle.
							scrollView.scrollTo((itemView.getLeft()+itemView.getRight()-scrollView.getWidth())/2, 0);
						}
					});
					
					rootView.invalidate();
				}
			}
		});
	}

	@Override
	public void onPause() {
	}
	
	/**
	 * Sum of the prices of the items CupCatalog lists for the bike, negated; 0 when the bike has
	 * no items.
	 */
	private int totalPrice(BikeType bike) {
		CupItemKey[] keys = CupCatalog.getItemsForBike(bike);
		int total = 0;
		
		for (int i = 0; i < keys.length; i++) {
			total -= keys[i].getPrice();
		}

		return total;
	}
	
	private class SlotClickListener implements View.OnClickListener {
		
		private final BikeType bike;
		
		public SlotClickListener(BikeType type) {
			this.bike = type;
		}

		@Override
		public void onClick(View view) {
			WorldCupManager manager = WorldCupManager.getInstance();
			WorldCupManager.CurrencyType currencyType = manager.getCurrencyType(bike); 
			
			if (currencyType == WorldCupManager.CurrencyType.RARE && manager.isRareSlotAvailable()) {
				activity.showPage(SlotType.Page.SLOT_RARE);
			}else if (currencyType == WorldCupManager.CurrencyType.ORDINARY && manager.isOrdinarySlotAvailable()) {
				activity.showPage(SlotType.Page.SLOT_ORDINARY);
			}
		}
	}
	
	private class BikeSelectListener implements View.OnClickListener {
		
		private final BikeType bike;
		
		public BikeSelectListener(BikeType type) {
			this.bike = type;
		}

		@Override
		public void onClick(View view) {
			GameProgress game = GameProgress.getInstance();
			BikeType currentBike = game.getCurrentBike();
			if (currentBike != bike) {
				currentBike = bike;
			}else {
				currentBike = BikeType.REGULAR;
			}
			game.setCurrentBike(currentBike);			
			// Re-enters with a null bundle, so the views re-sort and the check mark moves without
			// scrolling.
			onEnter(null);		
		}
	}

	@Override
	protected boolean isDelayed() {
		return true;
	}
}
