/*
 * Gives fragments a typed reference to a BaseFacebookActivity host, a Facebook login prompt dialog
 * and Facebook teardown on destroy. The host reference is looked up in onCreateView, refreshed in
 * onResume and cleared in onDestroy. The dialog's Yes action logs in on a new thread through that
 * reference.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.multiplayer.LobbyView;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.callbacks.FacebookManager;
import com.dorrevo.callbacks.ProfileCallback;
import com.xinggang.motofree.R;

/**
 * Base for fragments hosted by BaseFacebookActivity. baseFacebookActivity stays null under any other
 * host.
 */
public abstract class BaseFacebookFragment extends BaseFragment {

	protected BaseFacebookActivity baseFacebookActivity = null;
	protected LobbyView lobby;
	
	private AsyncTask<Void, Void, Void> loginTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Looked up only once here; onResume refreshes it on every resume regardless.
		if (baseFacebookActivity == null) {
			baseFacebookActivity = getBaseFacebookActivity();
		}
		
		// Returns no view of its own; subclasses build and return the layout.
		return null;
	}
	
	public final BaseFacebookActivity getBaseFacebookActivity() {
		BaseFacebookActivity baseFacebookActivity = null;
		
		try {
			// A null getActivity casts to null without error; a host of another type throws
			// ClassCastException, which is logged and yields null.
			baseFacebookActivity = (BaseFacebookActivity) getActivity();
		} catch (ClassCastException e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "getBaseFacebookActivity", e);
		}
		
		return baseFacebookActivity;
	}
	
	@SuppressWarnings("unused")
	public void onSessionLoaded(FacebookUser user) {}
	
	/**
	 * Default false; BaseFacebookActivity.ensureBackground reads it and passes it to
	 * MultiplayerManager.setUser after login.
	 */
	protected boolean shouldRefreshSession() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
        try {
        	// Cleared first, so any code that reads the field after this point, including a login
        	// thread that has not yet run, gets null.
        	baseFacebookActivity = null;
			
        	if (loginTask != null) {
    			loginTask.cancel(true);
    			loginTask = null;
            }
        	
        	if (loginListener != null) {
				FacebookManager.getInstance().removeCallback(loginListener);
			}
			
            // Each destroyed fragment releases FacebookManager, separately from the host's own
            // release in BaseFacebookActivity.onDestroy.
            FacebookManager.getInstance().release();
        } catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", e);
        } catch (Error e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", e);
			throw e;
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		baseFacebookActivity = getBaseFacebookActivity();
		if (baseFacebookActivity != null) {
			// super.onResume has already done the same through baseActivity; this repeats it
			// through the Facebook host reference.
			baseFacebookActivity.applyBackground(baseFacebookActivity.createBackground());
		}
	}
	
	@Override
    public void onPause() {
		super.onPause();
	}
	
	@Override
	public Dialog createDialog(int id) {
		// isAdded guards getString, which needs an attached fragment; any other id, or a detached
		// fragment, returns null.
		if (isAdded() && id == BaseActivity.DialogId.NEED_FB_LOGIN.ordinal()) {
			return new GenericDialog(baseFacebookActivity, getString(R.string.CustomLevels_NeedToLoginDialog),
					getString(R.string.CustomLevels_NeedToLoginDialogButtonYes),
					getString(R.string.CustomLevels_NeedToLoginDialogButtonNo),
					loginDialogListener, 
					null);
		}
		
		return null;
	}
	
	private ProfileCallback loginListener = null;
	private GenericDialog.ActionListener loginDialogListener = new GenericDialog.ActionListener() {
		@Override
		public void onAction() {
			MultiplayerManager manager = MultiplayerManager.getInstance();
			
			// Same rule as the host's dialog: login starts only when the user is not already
			// logged in.
			if (manager != null && !manager.isLoggedIn()) {
				performFacebookLogin();
			}
		}
	};
	
	/**
	 * Login runs on a new thread and reads baseFacebookActivity when that thread starts.
	 */
	private void performFacebookLogin() {
		final MultiplayerManager manager = MultiplayerManager.getInstance();
		
		Thread t = new Thread() {
			public void run() {
				try {
					manager.setLobby(lobby);
					manager.login(baseFacebookActivity);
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
}
