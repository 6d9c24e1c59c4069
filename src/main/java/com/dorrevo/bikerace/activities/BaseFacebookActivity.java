/*
 * Hooks a host activity into Facebook login and multiplayer session handling, and tracks which
 * Facebook-aware fragment is on screen. onCreate initializes FacebookManager and registers
 * facebookListener, and onDestroy unregisters it and releases the manager, so each activity
 * instance holds one initialize/release pair. When facebookListener reports a successful login, it
 * applies the remote-config bike and then starts an AsyncTask that requests the profile, ending in
 * onSessionLoaded or, on any failure, in onLoginFinished. Fragment calls are routed so that
 * currentFragment holds only a BaseFacebookFragment, while plain fragments stay with BaseActivity.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.multiplayer.LobbyView;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.user.UserRepository;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.callbacks.FacebookManager;
import com.dorrevo.callbacks.ProfileCallback;
import com.dorrevo.callbacks.StateListener;
import com.xinggang.motofree.R;

public abstract class BaseFacebookActivity extends BaseActivity {
	
	/**
	 * Passed to MultiplayerManager.setLobby before each login started from the dialog.
	 */
	protected LobbyView lobby;
	/**
	 * The Facebook fragment now shown, or null when the screen shows a plain fragment or none;
	 * getFragment and ensureBackground check it first.
	 */
	private  BaseFacebookFragment currentFragment;
	private AsyncTask<Void, Void, Void> loginTask;
	
	/* - OVERRIDES -> */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Exceptions are logged and swallowed so a Facebook failure does not stop the activity
        // from being created; Errors are logged and rethrown. The other lifecycle methods follow
        // the same pattern.
        try {
        	FacebookManager.getInstance().initialize();
        	FacebookManager.getInstance().addListener(facebookListener);
        } catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
        } catch (Error e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
			throw e;
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
        try {
        	// Teardown runs in reverse of setup: pending task, profile callback, state listener,
        	// then the manager itself.
        	if (loginTask != null) {
    			loginTask.cancel(true);
    			loginTask = null;
            }
        	
        	if (loginListener != null) {
        		FacebookManager.getInstance().removeCallback(loginListener);
			}
        	
        	if (facebookListener != null) {
            	FacebookManager.getInstance().removeListener(facebookListener);
			}
            
            FacebookManager.getInstance().release();
        } catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", e);
        } catch (Error e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", e);
			throw e;
        }
	}
	
	@Override
    public void onPause() {
		super.onPause();
		
        try {        	
        	// When the activity is finishing, the listener comes off here already, so login or
        	// logout events arriving between pause and destroy are not handled by a closing
        	// screen; onDestroy removes it again.
        	if (isFinishing()) {
        		FacebookManager.getInstance().removeListener(facebookListener);
        	}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onPause", e);
		} catch (Error e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onPause", e);
			throw e;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try {
			// The fragment sees the result before FacebookManager does.
			if (currentFragment != null) {
				currentFragment.onActivityResult(requestCode, resultCode, data);
			}
			
			FacebookManager.getInstance().handleActivityResult(requestCode, resultCode, data);			
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onActivityResult", e);
		} catch (Error e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onActivityResult", e);
			throw e;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		
		// This only fills in when BaseActivity produced no dialog for the id; a Yes tap goes to
		// loginDialogListener, and No has no listener.
		if (dialog == null && id == BaseActivity.DialogId.NEED_FB_LOGIN.ordinal()) {
			dialog = new GenericDialog(this, getString(R.string.CustomLevels_NeedToLoginDialog),
					getString(R.string.CustomLevels_NeedToLoginDialogButtonYes),
					getString(R.string.CustomLevels_NeedToLoginDialogButtonNo),
					loginDialogListener, 
					null);
		}
		
		return dialog;
	}
	
	private ProfileCallback loginListener = null;
	/**
	 * onFinished handles a finished logout: the multiplayer session is cleared and the current
	 * background applied again.
	 */
	private StateListener facebookListener = new StateListener() {
		@Override
		public void onFinished() {
			Log.d("FacebookManagerListener", "onFinishedLogout()");
			
			MultiplayerManager.getInstance().clearSession();			
			applyCurrentBackground();
		}
		
		@Override
		public void onResult(final boolean success, final boolean forced) {
			Log.d("FacebookManagerListener", "onFinishedLogin: wasSuccessfull: " + success + "; wasForced: " + forced);
			
			// A failed login skips the bike and profile steps and goes straight to onLoginFailed
			// and onLoginFinished with the same forced flag.
			if (success) {
				Bike.BikeType remoteChosenBike = AppRemoteConfig.getInstance().getChosenBike();
				GameProgress gameProgress = GameProgress.getInstance();
				// The remote bike is unlocked and applied only when it is set and isBikeAvailable
				// accepts it; a null choice leaves progress untouched.
				if (remoteChosenBike != null && gameProgress.isBikeAvailable(remoteChosenBike)) {
					GameProgress.getInstance().unlockBike(remoteChosenBike);
					applyRemoteBike(remoteChosenBike);
				}
				
				// The profile request runs on an AsyncTask worker; if login throws there, the
				// catch below runs on that worker thread, so onLoginFinished overrides cannot
				// assume the UI thread.
				loginTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							if (success) { // login callback
								// Kept in a field so onDestroy can unregister it from
								// FacebookManager.
								loginListener = new ProfileCallback() {
									@Override
									public void onProfile(FacebookUser user, boolean canceled) {
										// The profile branch runs only when user is non-null and
										// canceled is true; every other combination takes the
										// failure path.
										if (user == null || !canceled) {
											MultiplayerManager.getInstance().onLoginFailed(forced);
											onLoginFinished(forced);
										} else {
											// The player id comes from the Facebook user, and the
											// cached current user is cleared before the
											// multiplayer manager receives the user;
											// ensureBackground supplies the current fragment's
											// shouldRefreshSession answer, or false with no
											// Facebook fragment.
											UserRepository.getInstance().setPlayerId(user.getId());
											UserRepository.getInstance().setCurrentUser(null);
											MultiplayerManager.getInstance().setUser(user, ensureBackground());
											onSessionLoaded(user);
										}
									}
								};
								
								FacebookManager.getInstance().login(false, loginListener, null);							
							}
						} catch (Exception e) {
							MultiplayerManager.getInstance().onLoginFailed(forced);
							onLoginFinished(forced);
						}
						
						return null;
					}
					
				};
				
				loginTask.execute();
			} else {
				MultiplayerManager.getInstance().onLoginFailed(forced);
				onLoginFinished(forced);
			}
		}
	};
	
	private GenericDialog.ActionListener loginDialogListener = new GenericDialog.ActionListener() {
		@Override
		public void onAction() {
			MultiplayerManager manager = MultiplayerManager.getInstance();
		
			// Login starts only when the manager exists and is not already logged in, so tapping
			// Yes while logged in does nothing.
			if (manager != null && !manager.isLoggedIn()) {
				performFacebookLogin();
			}
		}
	};

	private void performFacebookLogin() {
		final MultiplayerManager manager = MultiplayerManager.getInstance();
		
		// Runs off the calling thread so manager.login does not block the dialog callback;
		// exceptions are logged there, and Errors are logged and rethrown on that thread. Inside
		// run, getClass() names the anonymous Thread subclass, not the activity.
		Thread t = new Thread() {
			public void run() {
				try {
					manager.setLobby(lobby);
					manager.login(BaseFacebookActivity.this);
				} catch (Exception e ) {
					AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "peformFacebookLogin", e);
				} catch (Error e) {
					AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "peformFacebookLogin", e);
					throw e;
				}
			}
		};
		t.start();
	
	}
	
	/* - OVERRIDEABLE METHODS -> */
	
	protected void onSessionLoaded(FacebookUser user) {}
	/**
	 * Called on each failed login, whether the failure came from onResult, the profile callback or
	 * an exception in the task.
	 */
	protected void onLoginFinished(boolean forced) {}	
	/**
	 * Called only after the bike has been unlocked in GameProgress.
	 */
	protected abstract void applyRemoteBike(Bike.BikeType remoteChosenBike);
	protected void applyCurrentBackground() {};
	
	/* - CODE FOR FRAGMENT HANDLING SUPPORT -> */
	
	protected boolean ensureBackground() { 
		return (currentFragment != null ? currentFragment.shouldRefreshSession() : false);
	}
	
	@Override
	public void showFragment(int id, BaseFragment fragment) {
		// Plain fragments go through BaseActivity. Facebook fragments are added here and tracked
		// in currentFragment.
		BaseFacebookFragment fb = (fragment instanceof BaseFacebookFragment) ? (BaseFacebookFragment) fragment : null;

		// A BaseFacebookFragment goes in as fb with fragment null; anything else goes in as
		// fragment with fb null, so replaceFragment sees at most one non-null argument.
		replaceFragment(id, (fb != null ? null : fragment), fb);
	}
	
	public void setFragment(int id, BaseFacebookFragment fragment) {
		replaceFragment(id, null, fragment);
	}
	
    /* - SUPPORT FOR FRAGMENTS -> */
	
	private void replaceFragment(int id, BaseFragment fragment, BaseFacebookFragment fb) {
		// Both are null only when null was passed; that case is logged as a warning and nothing on
		// screen changes.
		if (fragment != null || fb != null) {
			try {
				// The tracked Facebook fragment and BaseActivity's current fragment are both
				// removed first, so the previous fragment of either kind is taken off before the
				// new one appears.
				removeCurrentFragment();
				super.removeCurrentFragment();
				
				if (fragment != null) {
					super.showFragment(id, fragment);
				} else {
					// Facebook fragments are added with a back-stack entry instead of going
					// through BaseActivity.showFragment.
					fragmentManager.beginTransaction().add(id, fb).addToBackStack(null).commit();
				}
				
				// Null for a plain fragment, so getFragment then falls back to BaseActivity.
				currentFragment = fb;
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "setFragment", e);
				// A failed swap leaves no Facebook fragment tracked.
				currentFragment = null;
			}
		} else {
			AnalyticsTracker.getInstance().logWarning(getClass().getName(), "BaseFacebookActivity -> setFragment: null fragment");
		}
	}
	
	/* - OVERRIDEABLE METHODS -> */
	
	@Override
	protected void removeCurrentFragment() {
		try {
			if (currentFragment != null) {
        		fragmentManager.beginTransaction().remove(currentFragment).commit();
            }
        } catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "removeCurrentFragment", e);
        }
		
		// Cleared even when the remove transaction throws, so the field does not keep pointing at
		// a fragment this method tried to drop.
		currentFragment = null;
	}
	
	public BaseFacebookFragment getFacebookFragment() {
		return currentFragment;
	}
	
	@Override
	public BaseFragment getFragment() {
		// A Facebook fragment, when present, takes precedence over the fragment tracked by
		// BaseActivity.
		return (currentFragment != null ? currentFragment : super.getFragment());
	}
}
