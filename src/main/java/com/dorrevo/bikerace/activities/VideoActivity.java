/*
 * Sits between game screens to play a video ad, then starts the next screen after a minimum delay.
 * onCreate reads its parameters from the success bundle held by AdManager. onResume picks one of
 * two paths: a scheduled rewarded video with a fallback, or the multiplayer extra-life offer. Both
 * paths end in a launch method that waits until MIN_ELAPSED_MILLIS have passed since the last
 * resume, then requests portrait and then landscape orientation on short timers, and finally
 * starts the target activity or finishes. The launchScheduled flag makes the first resume schedule
 * the ad, while a later resume goes straight to the success bundle's target.
 */
package com.dorrevo.bikerace.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.eldatec.libs.ads.AdsController;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.activities.BitmapCache.BackgroundId;
import com.dorrevo.bikerace.activities.ActivityIntents.ExtrasBuilder;
import com.dorrevo.bikerace.activities.ActivityIntents.ExtrasReader;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.dialogs.GenericDialog.ActionListener;
import com.dorrevo.bikerace.dialogs.GenericDialog.CloseListener;
import com.xinggang.motofree.R;

import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends BaseActivity {
	private GameController.GameType gameMode;
	private int worldSelected, phaseSelected;
	private String multiplayerGameId;
	private boolean showVideoAd, extraLifeGranted, showExtraLifeAd, launchScheduled, finishWhenReady;

	/**
	 * Minimum wait, measured from startNanos, before any launch. For example, if 600 ms have
	 * passed, the launch is retried after 1400 ms.
	 */
	private static long MIN_ELAPSED_MILLIS = 2000;
	/**
	 * Reset on every onResume, so the delay restarts each time the screen comes back.
	 */
	private long startNanos;

	private LinearLayout loadingView;
	/**
	 * Holds the parameters read in onCreate and is also forwarded as extras to the next screen.
	 * Without it, onCreate sends the user to MainActivity.
	 */
	private Bundle successBundle = null;
	/**
	 * Used instead of successBundle when no video is ready to show.
	 */
	private Bundle fallbackBundle = null;
	private String placement;
	private AdManager adsManager;
	private AdsController adsController;
	/**
	 * Holds the delayed ad-show post so that onStop can drop it.
	 */
	private Handler handler;

	@Override
	protected BackgroundId createBackground() {
		return null;
	}

	@Override
	protected View getRootView() {
		return null;
	}

	@Override
	protected void closeCurrentScreen() {
	}

	@Override
	protected boolean onLinkSelected(String tag) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingView = new LinearLayout(this);
		loadingView.setBackgroundDrawable(BitmapCache.getInstance().acquire(BackgroundId.LOADING));
		adsManager = AdManager.getInstance();
		adsController = adsManager.getAdsController();
		successBundle = adsManager.getSuccessBundle();
		fallbackBundle = adsManager.getFallbackBundle();
		// Any exception here, including a missing success bundle, is logged and sends the user
		// back to MainActivity, finishing this screen.
		try {
			if (successBundle == null) {
				throw new IllegalStateException("successBundle must not be null!");
			}
			ExtrasReader reader = new ExtrasReader(successBundle);
			gameMode = reader.getGameType();
			worldSelected = reader.getWorldSelected();
			phaseSelected = reader.getPhaseSelected();
			multiplayerGameId = reader.getMultiplayerGameId();
			showVideoAd = reader.isRewardedVideoAd();
			finishWhenReady = reader.getDuelFragmentFlag();
			placement = reader.getVideoAdTag();
			launchScheduled = false;
			adsManager.setCurrentVideoAdTag(placement);

			// Ranking and tournament modes never offer an extra life. Other modes read the flags
			// from saved state when the activity is recreated, so an offer already consumed before
			// saving is not shown again.
			switch (gameMode) {
				case SINGLE_PLAYER_RANKING:
				case TOURNAMENT:
					showExtraLifeAd = false;
					extraLifeGranted = false;
					break;
				default:
					ExtrasReader stateReader = new ExtrasReader(savedInstanceState != null ? savedInstanceState : successBundle);
					showExtraLifeAd = stateReader.getShowMultiplayerExtraLifeVideo();
					extraLifeGranted = stateReader.getGiveMultiplayerExtraLifeVideo();
					break;
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logError(e);
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the pending ad show so it cannot fire after the screen is no longer visible.
		cancelPendingAdLaunch();
	}

	@Override
	public void onResume() {
		super.onResume();
		startNanos = System.nanoTime();
		if (showVideoAd) {
			// A resume with launchScheduled already set skips the ad and proceeds to the success
			// bundle's target.
			if (launchScheduled) {
				launchActivityWhenReady(successBundle);
			} else {
				launchScheduled = true;
				// Drops any earlier post before replacing the handler, so only one delayed show is
				// pending at a time.
				cancelPendingAdLaunch();
				handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showVideoOrFallback(VideoActivity.this, placement);
					}
				}, 100);
			}
		} else {
			if (!showExtraLifeAd) {
				launchPlayActivityWhenReady(extraLifeGranted);
			} else {//shouldShowExtraLifeVideo
				// Cleared before the ad is shown, so a later resume or recreation skips the offer
				// and launches play with the current extraLifeGranted value.
				showExtraLifeAd = false;
				// Both the completion and the reward callbacks grant the extra life under the same
				// tag. The completion callback also clears that tag's listeners.
				adsManager.setOnVideoCompleted(new Runnable() {
					@Override
					public void run() {
						adsManager.clearVideoListeners("Multiplayer_ExtraLife");
						extraLifeGranted = true;
					}
				}, "Multiplayer_ExtraLife");
				adsManager.setRewardAction(new Runnable() {
					@Override
					public void run() {
						extraLifeGranted = true;
					}
				}, "Multiplayer_ExtraLife");
				// The runnable shows an unavailable-video dialog. Confirming or closing it clears
				// the listeners and launches play without the extra life.
				adsManager.showVideoAd(this, new Runnable() {
					@Override
					public void run() {
						new GenericDialog(VideoActivity.this, getString(R.string.VideoAd_Unavailable), getString(R.string.General_OK), new ActionListener() {
							@Override
							public void onAction() {
								adsManager.clearVideoListeners("Multiplayer_ExtraLife");
								launchPlayActivityWhenReady(false);
							}
						}, new CloseListener() {
							@Override
							public void onClose() {
								adsManager.clearVideoListeners("Multiplayer_ExtraLife");
								launchPlayActivityWhenReady(false);
							}
						}).show();
					}
				});
			}
		}
	}

	/**
	 * Reschedules itself on a one-shot Timer for the time remaining. Once the delay has passed, it
	 * sets portrait after 10 ms, then landscape after another 10 ms, and then starts the bundle's
	 * return activity (PlayActivity by default), or only finishes when the duel-fragment flag is
	 * set.
	 */
	private void launchActivityWhenReady(final Bundle successBundle) {
		final long elapsedMillis = getElapsedMillis();
		if (elapsedMillis < MIN_ELAPSED_MILLIS) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling ends the Timer's thread once its single task has run.
					timer.cancel();
					launchActivityWhenReady(successBundle);
				}
			}, MIN_ELAPSED_MILLIS - elapsedMillis);
		} else {
			Log.d("ADS-VIDEO", "goToActivity");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final Timer portraitTimer = new Timer();
					portraitTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							portraitTimer.cancel();
							Log.d("ADS-VIDEO", "request orientation: PORTRAIT");
							VideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

							final Timer landscapeTimer = new Timer();
							landscapeTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									landscapeTimer.cancel();
									Log.d("ADS-VIDEO", "request orientation: LANDSCAPE");
									VideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									if (!finishWhenReady) {
										Class<?> returnToActivity = new ExtrasReader(successBundle).getReturnToActivity();
										if (returnToActivity == null) {
											returnToActivity = PlayActivity.class;
										}
										Intent intent = new Intent();
										intent.setClass(VideoActivity.this, returnToActivity);
										intent.putExtras(successBundle);
										// These flags clear the existing task, so the target
										// starts as its only activity.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivityNoAnim(intent, R.anim.hold, R.anim.hold);
									} else {
										finish();
									}
								}
							}, 10);
						}
					}, 10);
				}
			});
		}
	}

	private long getElapsedMillis() {
		// Converts nanoseconds to milliseconds; for example, 2,500,000,000 ns gives 2500 ms.
		return (System.nanoTime() - this.startNanos) / ((long)1000000);
	}

	/**
	 * Uses the same delay and orientation sequence as launchActivityWhenReady, but always targets
	 * PlayActivity with a newly built bundle instead of a forwarded one.
	 */
	private void launchPlayActivityWhenReady(final boolean giveExtraLife) {
		final long elapsedMillis = getElapsedMillis();

		if (elapsedMillis < MIN_ELAPSED_MILLIS) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					launchPlayActivityWhenReady(giveExtraLife);
				}
			}, (MIN_ELAPSED_MILLIS - elapsedMillis));
		} else {
			Log.d("ADS-VIDEO", "goToPlayActivity");

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final Timer portraitTimer = new Timer();
					portraitTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							portraitTimer.cancel();
							Log.d("ADS-VIDEO", "request orientation: PORTRAIT");
							VideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

							final Timer landscapeTimer = new Timer();
							landscapeTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									landscapeTimer.cancel();
									Log.d("ADS-VIDEO", "request orientation: LANDSCAPE");
									VideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									if (!finishWhenReady) {
										// Reason 2 when the extra life was granted, 3 otherwise.
										int videoAdReason = (giveExtraLife) ? 2 : 3;

										// Marks the bundle as not a rewarded video and without the
										// extra-life offer, carrying over only the selection, game
										// id and mode.
										Bundle intentExtras = new ExtrasBuilder().withWorldSelected(worldSelected).withPhaseSelected(phaseSelected).withMultiplayerGameId(multiplayerGameId).withGameType(gameMode).withRewardedVideoAd(false).setVideoAdReason(videoAdReason).withoutMultiplayerExtraLifeVideo().getBundle();

										Intent intent = new Intent();
										intent.setClass(VideoActivity.this, PlayActivity.class);
										intent.putExtras(intentExtras);
										// Unlike launchActivityWhenReady, no task-clearing flags
										// are set here.
										startActivityNoAnim(intent, R.anim.hold, R.anim.hold);
									} else {
										finish();
									}
								}
							}, 10);
						}
					}, 10);
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// Saves the selection and both extra-life flags in the same extras format that
			// onCreate reads back.
			ExtrasBuilder builder = new ExtrasBuilder(outState).withWorldSelected(worldSelected).withPhaseSelected(phaseSelected).withMultiplayerGameId(multiplayerGameId).withGameType(gameMode);
			builder = showExtraLifeAd ? builder.setShowExtraLifeVideo() : builder.withoutMultiplayerExtraLifeVideo();
			Bundle newState = builder.withGiveMultiplayerExtraLifeVideo(extraLifeGranted).getBundle();
			super.onSaveInstanceState(newState);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onSaveInstanceState", e);
			// On failure, the original outState is saved without the added fields.
			super.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
			// Restores only the selection fields; the extra-life flags were already read from the
			// saved state in onCreate.
			ExtrasReader reader = new ExtrasReader(savedInstanceState);
			worldSelected = reader.getWorldSelected();
			phaseSelected = reader.getPhaseSelected();
			multiplayerGameId = reader.getMultiplayerGameId();
			gameMode = reader.getGameType();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onRestoreInstanceState", e);
		}
	}

	/**
	 * Shows the ad if the controller reports it ready. Otherwise it launches the fallback bundle,
	 * or the success bundle when there is none, and reports the unavailable ad to AdManager.
	 */
	private void showVideoOrFallback(Activity activity, String tag) {
		if (adsController != null) {
			try {
				if (adsController.isVideoAdReadyToShow(tag, true)) {
					adsController.showVideoAd(tag, true, false, false, null);
				} else {
					if (fallbackBundle != null) {
						launchActivityWhenReady(fallbackBundle);
					} else {
						launchActivityWhenReady(successBundle);
					}
					adsManager.handleVideoAdUnavailable(this);
				}
			} catch (Exception e) {
				// Exceptions are only logged, while Errors are logged and then rethrown.
				AnalyticsTracker.getInstance().logError(e);
			} catch (Error e) {
				AnalyticsTracker.getInstance().logException(e);
				throw e;
			}
		} else {
			// With no ads controller, only a dialog is shown and no launch is scheduled here.
			if (activity != null) {
				new GenericDialog(activity, activity.getString(R.string.VideoAd_Unavailable), activity.getString(R.string.General_OK), null).show();
			}
		}
	}

	/**
	 * Removes every callback and message on the handler and nulls it, so a repeated call does
	 * nothing.
	 */
	private void cancelPendingAdLaunch() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}
}
