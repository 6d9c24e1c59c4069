/*
 * Shows a full-screen background while an interstitial ad plays, then routes the user to the
 * screen that fits how they arrived. onCreate reads the world and phase and picks the background.
 * The first onResume picks an ad and a pending destination from the calling activity, then shows
 * the ad 200 ms later and arms a 2 s fallback timer. quit() runs once, from a later resume, from
 * the fallback or from closeCurrentScreen. It requests portrait and then landscape orientation,
 * and opens the pending destination.
 */
package com.dorrevo.bikerace.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.text.TimerUtil;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.xinggang.motofree.R;

import java.util.Timer;
import java.util.TimerTask;

public class InterstitialActivity extends BaseActivity {
	/**
	 * Screen that quit() opens once the ad phase ends; onResume sets it from the calling activity.
	 */
	private enum Destination {
		GAME_PLAY,
		MULTIPLAYER,
		WORLD_SELECTION
	}
	
	/**
	 * True when the phase is past the user's level limit; it picks the bitmap that is both
	 * acquired and released, and for GAME_PLAY it sends the user to level selection instead of
	 * play.
	 */
	private boolean defaultBackground = false;
	private boolean quitRequested = false;
	private LinearLayout contentLayout;
	private int worldSelected;
	private int phaseSelected;
	/**
	 * Stays -1 unless the MainActivity world-selection path reads a highlight in onResume;
	 * openWorldSelection passes it on as the world highlight.
	 */
	private int worldSelectionIndex = -1;
	private Timer interstitialTimer;
	private Destination pendingDestination;
	/**
	 * Keeps the ad scheduling in onResume to the first resume only.
	 */
	private boolean resumeHandled = false;
	private Timer fallbackTimer = null;
	/**
	 * Counts resumes; every resume after the first calls quit().
	 */
	private int resumeCount = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ADS-INTERSTITIAL","onCreate");

        if (quitRequested) return;

        ActivityIntents.ExtrasReader extrasReader = new ActivityIntents.ExtrasReader(getIntent().getExtras());
		worldSelected = extrasReader.getWorldSelected();
		phaseSelected = extrasReader.getPhaseSelected();
		// Example: with a limit of 3, a phaseSelected of 4 gives the DEFAULT background, and 3 or
		// less gives LOADING.
		defaultBackground = phaseSelected > WorldRegistry.getUserLevelLimit(worldSelected);
        
        contentLayout = new LinearLayout(this);
        // onDestroy releases the same id, since defaultBackground is not changed after this point.
        contentLayout.setBackgroundDrawable(BitmapCache.getInstance().acquire(defaultBackground ? BitmapCache.BackgroundId.DEFAULT : BitmapCache.BackgroundId.LOADING));
        setContentView(contentLayout);
        
		// The listener removes itself on its first call, so it logs one close at most.
		AdManager.getInstance().setCloseListener(new AdManager.AdCloseListener() {
			@Override
			public void onClose() {
				Log.d("ADS-INTERSTITIAL","interstitial onClose");
				AdManager.getInstance().setCloseListener((AdManager.AdCloseListener) null);
			}
		});
    }
    
    @Override
    protected View getRootView() {
    	// No separate root view; the content is the bare contentLayout set in onCreate.
    	return null;
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
		// Cancels an ad request that has not fired yet, so no ad is shown after the activity
		// stops.
		TimerUtil.cancelAndPurge(interstitialTimer);
		interstitialTimer = null;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Matches the acquire in onCreate.
    	BitmapCache.getInstance().release(defaultBackground ? BitmapCache.BackgroundId.DEFAULT : BitmapCache.BackgroundId.LOADING);
    }
    
	/**
	 * Used for GAME_PLAY only when defaultBackground is true.
	 */
	private void openLevelSelection() {
		// opens level selection screen
        Bundle extras =
        		new ActivityIntents.ExtrasBuilder()
                	.withWorldSelected(worldSelected)
                	.withCallingActivity(InterstitialActivity.class)
                	.getBundle();
        
    	Intent intent = new Intent();
    	intent.setClass(this, LevelSelectionActivity.class);
    	intent.putExtras(extras);
		startActivityAndFinish(intent, R.anim.hold, R.anim.hold);
	}
	
	/**
	 * Reached both from the no-ad path in onResume and from the WORLD_SELECTION destination; on
	 * the no-ad path the highlight is still -1.
	 */
	private void openWorldSelection() {
		// opens world selection screen
        Bundle extras =
        		new ActivityIntents.ExtrasBuilder()
                	.withMainFragment(MainActivity.ScreenType.WORLD_SELECTION)
                	.withCallingActivity(InterstitialActivity.class)
                	.withWorldSelected(worldSelected)
                	.withWorldHighlight(worldSelectionIndex)
                	.getBundle();
        
    	Intent intent = new Intent();
    	intent.setClass(this, MainActivity.class);
    	intent.putExtras(extras);
		startActivityAndFinish(intent, R.anim.hold, R.anim.hold);
	}
	
	/**
	 * Used for GAME_PLAY when the phase is within the limit; it stamps the intent with the current
	 * creation time.
	 */
	private void openPlay() {
		// opens play screen	
        Bundle extras = 
        		new ActivityIntents.ExtrasBuilder()
                	.withWorldSelected(worldSelected)
                	.withPhaseSelected(phaseSelected)
                	.withGameType(GameController.GameType.SINGLE_PLAYER)
                	.withIntentCreationTimeNow()
                	.withCallingActivity(InterstitialActivity.class)
                	.getBundle();

    	Intent intent = new Intent();
    	intent.setClass(this, PlayActivity.class);
    	intent.putExtras(extras);
		startActivityAndFinish(intent, R.anim.hold, R.anim.hold);
	}
	
	/**
	 * Unlike the other routes, this one uses fade animations rather than hold.
	 */
	private void openMultiplayer() {
		Bundle extras =
        		new ActivityIntents.ExtrasBuilder()
                	.withCallingActivity(InterstitialActivity.class)
                	.withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN)
                	.getBundle();

    	Intent intent = new Intent();
    	intent.setClass(this, MainActivity.class);
    	intent.putExtras(extras);
    	startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
	}
	
	@Override
	protected boolean onLinkSelected(String linkId) {
		// Link selections are not handled here.
		return false;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	Log.d("ADS-INTERSTITIAL","onResume");

    	// Post-increment: the first resume compares 0 and goes on, and the second compares 1 and
    	// quits. The block below is then skipped because resumeHandled is already true.
    	if (resumeCount++ >= 1) {
    		Log.d("ADS-INTERSTITIAL","onResume -> quit");
    		quit();
    	}
    	
    	if (!resumeHandled) {
    		resumeHandled = true;
    		
    		ActivityIntents.ExtrasReader extrasReader = new ActivityIntents.ExtrasReader(getIntent().getExtras());
    		final AdManager adManager = AdManager.getInstance();
    		Class<?> caller = extrasReader.getCallingActivity();
    		if (caller == PlayActivity.class) {
    			Log.d("ADS-INTERSTITIAL","onResume -> show PlayActivity interstitial");
    			// Replaces any timer left from before, so only one ad task is pending.
    			TimerUtil.cancelAndPurge(interstitialTimer);
    			interstitialTimer = new Timer();
    			pendingDestination = Destination.GAME_PLAY;
    			// Runs on the timer thread after 200 ms. It arms the fallback before asking for
    			// the ad, so a missing ad still leads to quit() 2 s later.
    			interstitialTimer.schedule(new TimerTask() {
    				@Override
    				public void run() {
    					startFallbackTimer();
    					adManager.showGamePlayAd();
						adManager.setAdReady(true);
    				}
    			}, 200L);
    		} else if (caller == MainActivity.class) {
    			TimerUtil.cancelAndPurge(interstitialTimer);
    			interstitialTimer = new Timer();
    			// Any other main fragment falls through to the world-selection ad.
    			if (extrasReader.getMainFragment() == MainActivity.ScreenType.MULTIPLAYER_MAIN) {
	    			Log.d("ADS-INTERSTITIAL","onResume -> show Multiplayer interstitial");
	    			pendingDestination = Destination.MULTIPLAYER;
	    			interstitialTimer.schedule(new TimerTask() {
	    				@Override
	    				public void run() {
	    					startFallbackTimer();
	    					adManager.showMultiplayerAd();
							adManager.setAdReady(true);
	    				}
	    			}, 200L);
    			} else {
					Log.d("ADS-INTERSTITIAL","onResume -> show WorldSelection interstitial");
	    			pendingDestination = Destination.WORLD_SELECTION;
	    			worldSelectionIndex = extrasReader.getWorldHighlight();
	    			interstitialTimer.schedule(new TimerTask() {
	    				@Override
	    				public void run() {
	    					startFallbackTimer();
	    					adManager.showWorldSelectionAd();
							adManager.setAdReady(true);
	    				}
	    			}, 200L);
	    		}
	
			} else {
				// An unknown caller skips the ad entirely. pendingDestination stays null, so a
				// later quit() opens nothing.
				Log.d("ADS-INTERSTITIAL","onResume -> goToWorldSelection");
				openWorldSelection();
			}
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	Log.d("ADS-INTERSTITIAL","onPause");
    	
    	// If the activity is paused within the 2 s, the fallback is dropped and the next resume
    	// does the quit through resumeCount instead.
    	if (fallbackTimer != null) {
    		Log.d("ADS-INTERSTITIAL","onPause -> cancel fallback");
    		TimerUtil.cancelAndPurge(fallbackTimer);
    		fallbackTimer = null;
    	}
    }
    
    @Override
    protected void closeCurrentScreen() {
    	quit();
    }
    
    /**
     * Both the fallback timer thread and the UI thread can call this. The lock and the flag make
     * the navigation happen once.
     */
    private synchronized void quit() {
    	if (!quitRequested) {
    		Log.d("ADS-INTERSTITIAL","quit");
    		
    		quitRequested = true;
    		
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				// Two 10 ms steps: portrait is requested first, then landscape, and only after
    				// that is the destination opened. Both tasks run on this timer's thread, not
    				// the UI thread.
    				final Timer orientationTimer = new Timer();
    				orientationTimer.schedule(new TimerTask() {
    					@Override
    					public void run() {
    						Log.d("ADS-INTERSTITIAL","request orientation: PORTRAIT");

    						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    						
							orientationTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									Log.d("ADS-INTERSTITIAL","request orientation: LANDSCAPE");
									
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									
									// Only GAME_PLAY checks defaultBackground. A null destination
									// falls through every branch.
									if (pendingDestination == Destination.GAME_PLAY) {
										if (defaultBackground) {
											openLevelSelection();
										} else {
											openPlay();
										}
									} else if (pendingDestination == Destination.MULTIPLAYER) {
										openMultiplayer();
									} else if (pendingDestination == Destination.WORLD_SELECTION) {
										openWorldSelection();
									}
									// Cancelling after the last task ends this timer's thread.
									orientationTimer.cancel();
								}
							}, 10L);
    					}
    				}, 10L);
    			}
    		});
    	}
    }

	@Override
    protected BitmapCache.BackgroundId createBackground() {
    	return null;
    }
    
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// World and phase go into the bundle before it reaches super. An Exception is logged and
		// swallowed, while an Error is logged and rethrown.
		try {
	        super.onSaveInstanceState(new ActivityIntents.ExtrasBuilder(savedInstanceState)
    	    	.withWorldSelected(worldSelected)
    	    	.withPhaseSelected(phaseSelected)
        		.getBundle());
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onSaveInstanceState", e);
		} catch (Error e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onSaveInstanceState", e);
			throw e;
		}
    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
	
			// Only world and phase are restored; defaultBackground and the other fields keep the
			// values they already have.
			ActivityIntents.ExtrasReader extrasReader = new ActivityIntents.ExtrasReader(savedInstanceState);
			worldSelected = extrasReader.getWorldSelected();
			phaseSelected = extrasReader.getPhaseSelected();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onRestoreInstanceState", e);
		} catch (Error e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onRestoreInstanceState", e);
			throw e;
		}
	}
	
	// quits to the pending destination if the ad does not close the screen in time
	private void startFallbackTimer() {
		// The callback is 2000 ms later, on this timer's own thread.
		fallbackTimer = new Timer();
		fallbackTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("ADS-INTERSTITIAL","fallbackTimer -> run");

				// Cleared before quit() so a later onPause does not cancel a timer that has
				// already fired.
				fallbackTimer = null;
				quit();
			}
		}, 2000L);
	}

}
