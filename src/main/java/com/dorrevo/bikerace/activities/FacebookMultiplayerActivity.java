/*
 * Starts a multiplayer race from an activity. On the UI thread it shows a full-screen loading
 * background, hands the match to MultiplayerManager, launches PlayActivity with the match's world
 * and level, and finishes itself. The loading drawable is taken from BitmapCache in
 * showLoadingScreen and released in onStop.
 */
package com.dorrevo.bikerace.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.multiplayer.Match;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.xinggang.motofree.R;

public abstract class FacebookMultiplayerActivity extends BaseFacebookActivity {
	protected FacebookMultiplayerActivity() {}

	@Override
    public void onStop() {
    	super.onStop();
    	    	
    	View rootView = getRootView();
    	
    	if (rootView != null) {
    		// The view drops its background before the cache count goes down.
    		rootView.setBackgroundResource(0);
    		
			// Runs whenever a root view exists, even if no loading screen was shown; release
			// clamps at zero, so the count does not go negative.
			BitmapCache.getInstance().release(BitmapCache.BackgroundId.LOADING);
    	}
    }
	
	protected void startMultiplayerRace(final Match match, final AnalyticsTracker.MatchType matchType) {
		final Context context = this;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLoadingScreen();
				
				MultiplayerManager manager = MultiplayerManager.getInstance();
				
				manager.setMatch(match);
				manager.clear();
				manager.setSearching(false);
				
				Bundle b = new ActivityIntents.ExtrasBuilder()
					.withWorldSelected(match.getWorldId())
					.withPhaseSelected(match.getLevelId())
					.withGameType(GameController.GameType.MULTI_PLAYER)
					.setLevelId(match.getLevelId())
					.getBundle();
				
				Intent i = new Intent();
				i.setClass(context, PlayActivity.class);
				i.putExtras(b);
				startActivityNoAnim(i, R.anim.hold, R.anim.hold);
				overridePendingTransition(R.anim.hold, R.anim.hold);
				// This activity finishes right after PlayActivity is launched, so its onStop
				// follows and releases the loading background.
				finish();
				
				AnalyticsTracker.getInstance().trackStartMultiplayerRace(match.getWorldId(), 
						match.getLevelId(), GameProgress.getInstance().getCurrentBike(), matchType);
			}
		});
	}
	
	private void showLoadingScreen() {
		// The root view is recycled before it gets the loading background, then looked up again.
		recycleViewTree(this.getRootView());
    	View rootView = this.getRootView();
    	
		rootView.setBackgroundDrawable(BitmapCache.getInstance().acquire(BitmapCache.BackgroundId.LOADING));
		
		rootView.setVisibility(View.VISIBLE);
		getRootView().invalidate();
	}
}
