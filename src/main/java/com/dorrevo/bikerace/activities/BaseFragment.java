/*
 * Base for the app's fragments: keeps a typed BaseActivity reference, reapplies the host's
 * background on every resume, and declares the hooks a host activity calls for focus changes,
 * links, app open and close, and backgrounds. The reference is set in onCreateView, refreshed in
 * onResume, and cleared in onDestroy or detachActivity.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevo.bikerace.AnalyticsTracker;

public abstract class BaseFragment extends Fragment {

	protected BaseActivity baseActivity = null;
	protected View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (baseActivity == null) {
			baseActivity = getBaseActivity();
		}
		
		return null;
	}
	
	protected final BaseActivity getBaseActivity() {
		BaseActivity baseActivity = null;
		
		try {
			// Null when detached; a host that is not a BaseActivity is logged and also gives null.
			baseActivity = (BaseActivity) getActivity();
		} catch (ClassCastException e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "getBaseActivity", e);
		}
		return baseActivity;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		baseActivity = getBaseActivity();
		if (baseActivity != null) {
			baseActivity.applyBackground(baseActivity.createBackground());
		}
	}
	
	public abstract void onWindowFocusChanged(boolean hasFocus);
	public abstract View getRootView();	
	public abstract boolean handlesCloseApp();
	public abstract boolean handlesOpenApp();
	public abstract boolean shouldOverrideUrl(String url);
	public abstract void onOpenApp();	
	public abstract void closeScreen();
	public abstract void onCloseApp();
	
	public abstract BitmapCache.BackgroundId getBackgroundType();
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		baseActivity = null;
	}
	
	public void detachActivity() {
		baseActivity = null;
	}
	
	protected void onLinkSelected(String url) {}
	
	/**
	 * The default null means this fragment makes no dialog for the id.
	 */
	public Dialog createDialog(int id) { return null; }
	public Dialog createDialogWithArgs(int id, Bundle args) { return null; }
	protected void onFragmentReady() {}
	
	protected boolean isActivityReady() {
		// True only with a host reference, a host reporting isActive, and the fragment attached.
		return (baseActivity != null && baseActivity.isActive() && isAdded());
	}
}
