package com.dorrevo.bikerace.multiplayer;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.views.MultiplayerEquipedBikeView;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the scroll view with the list from RecentBikesManager and keeps exactly one view marked
 * selected and centered.
 */
public class BikeSelectorController {
	private HorizontalScrollView scrollView;
	private LinearLayout bikeContainer;
	private Context context;
	private List<BikeType> bikes;
	private List<MultiplayerEquipedBikeView> bikeViews;
	private MultiplayerEquipedBikeView selectedView;
	private SelectionListener selectionListener;
	private RecentBikesManager bikeManager;	

	public BikeSelectorController(HorizontalScrollView scrollView, Context context) {
		this.scrollView = scrollView;
		this.bikeContainer = (LinearLayout) scrollView.findViewById(R.id.Multiplayer_EquippedBike_Container);
		this.context = context;
		
		this.bikeManager = RecentBikesManager.getInstance();
		this.bikes = bikeManager.getBikeList();
		
		// Six bike views for the six recently used bikes + three space holders
		// for locked special bikes (ghost, super, ultra)
		bikeViews = new ArrayList<MultiplayerEquipedBikeView>();
		// The views are reused on every refresh, so getBikeList must never return more entries
		// than are created here.
		for (int i = 0; i < 9; i++) {
			bikeViews.add(new MultiplayerEquipedBikeView(context));
		}
	}

	public interface SelectionListener {
		void onBikeSelected(BikeType bike);
	}

	/**
	 * Updates the list of bikes in the selector
	 */
	public void refreshBikeList() {
		// Posted to the view's queue so the rebuild runs on the UI thread.
		scrollView.post(new Runnable() {
			
			@Override
			public void run() {
				bikes = bikeManager.getBikeList();
				
				bikeContainer.removeAllViews();
				for (int i = 0; i < bikes.size(); i++) {							
					final BikeType bike = bikes.get(i);
					MultiplayerEquipedBikeView bikeView = bikeViews.get(i);
					final boolean locked = bikeManager.isLocked(bike);
					
					// The view id is the bike ordinal, which selectBike later passes to
					// findViewById to locate the view.
					bikeView.setId(bike.ordinal());
					bikeView.setBikeState(bike, locked, false);
					
					bikeView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Unlocked bikes are selected directly. Locked ones are only reported
							// to the listener.
							if (!locked) {
								selectBike(bike);							
							} else {
								if (selectionListener != null) {
									selectionListener.onBikeSelected(bike);
								}
							}

						}
					});
					
					bikeContainer.addView(bikeView);
				}
				
				BikeType selectedBike = bikeManager.getSelectedBike();
				// Scroll immediately to the selected bike
				selectBike(selectedBike);
			}			
			
		});
	}
	
	/**
	 * 
	 * @param bt the {@link BikeType} to select
	 * @return true if the bike is selected successfully, false if <code>bt</code> is currently locked          
	 * 
	 */
	public boolean selectBike(final BikeType bt) {
		// The placeholder type is mapped to REGULAR before unlocking and the view lookup.
		final BikeType bikeType = resolveBike(bt);
		if(bikeManager.unlockBike(bikeType)) { 
			scrollView.post(new Runnable() {

				@Override
				public void run() {
					MultiplayerEquipedBikeView bikeView = (MultiplayerEquipedBikeView) bikeContainer.findViewById(bikeType.ordinal());
					
					if (bikeView != null) {						
						// Mark bike as selected
						bikeView.setIsSelected(true);
						// Deselect old selected bike
						if (selectedView != null && selectedView != bikeView) {
							selectedView.setIsSelected(false);
						}
						// Remember selected bike
						selectedView = bikeView;
						// Centers the view in the scroll area, e.g. left 300, right 500 and width
						// 400 give scrollX 200.
						int scrollX = (selectedView.getLeft() + selectedView.getRight() - scrollView.getWidth()) / 2;
						// Scroll to the selected bike
						scrollView.smoothScrollTo(scrollX, 0);					
					} else {
						// Bike wasn't found in list => Refresh the list
						refreshBikeList();
					}
					
				}
			});
			
			return true;
		}
		
		return false;
	}

	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}
	
	/**
	 * Replaces the placeholder type with REGULAR. Every other type passes through unchanged.
	 */
	private BikeType resolveBike(BikeType bikeType) {
		if (bikeType == BikeType.NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER) {
			bikeType = BikeType.REGULAR;
		}
		
		return bikeType;
	}
}
