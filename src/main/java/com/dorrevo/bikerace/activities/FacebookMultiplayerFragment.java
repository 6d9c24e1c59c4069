/*
 * Starts a multiplayer race from a fragment by working through its BaseFacebookActivity host: it
 * shows the loading background, gives the match to MultiplayerManager, launches PlayActivity and
 * finishes the host. The loading drawable is acquired from BitmapCache in showLoadingScreen and
 * released in the fragment's onStop.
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

/**
 * Fragment form of FacebookMultiplayerActivity; it drives the host activity through baseFacebookActivity.
 */
public abstract class FacebookMultiplayerFragment extends BaseFacebookFragment {
	@Override
    public void onStop() {
    	super.onStop();
    	    	
    	View rootView = getRootView();
    	
    	if (rootView != null) {
    		rootView.setBackgroundResource(0);
    		
			// As in the activity, this releases even if nothing was acquired; the cache clamps the
			// count at zero.
			BitmapCache.getInstance().release(BitmapCache.BackgroundId.LOADING);
    	}
    }
	
	protected void startMultiplayerRace(final Match match, final AnalyticsTracker.MatchType matchType) {
		// Needs baseFacebookActivity set by onCreateView or onResume; if it is null, the next line throws
		// NullPointerException.
		final Context context = this.baseFacebookActivity;
		
		// The whole sequence runs on the host's UI thread, since a fragment has no runOnUiThread
		// of its own.
		this.baseFacebookActivity.runOnUiThread(new Runnable() {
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
				// The host activity serves as the Context because a Fragment is not one.
				i.setClass(context, PlayActivity.class);
				i.putExtras(b);
				baseFacebookActivity.startActivityNoAnim(i, R.anim.hold, R.anim.hold);
				baseFacebookActivity.overridePendingTransition(R.anim.hold, R.anim.hold);
				// Finishing the host also destroys this fragment, after which onDestroy clears
				// baseFacebookActivity.
				baseFacebookActivity.finish();
				
				AnalyticsTracker.getInstance().trackStartMultiplayerRace(match.getWorldId(), 
						match.getLevelId(), GameProgress.getInstance().getCurrentBike(), matchType);
			}
		});
	}
	
	private void showLoadingScreen() {
		// The recycle call goes through the host, but the view tree is the fragment's own root
		// view.
		baseFacebookActivity.recycleViewTree(this.getRootView());
    	View rootView = this.getRootView();
    	
		rootView.setBackgroundDrawable(BitmapCache.getInstance().acquire(BitmapCache.BackgroundId.LOADING));
		
		rootView.setVisibility(View.VISIBLE);
		getRootView().invalidate();
	}
}
