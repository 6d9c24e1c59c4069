/*
 * Base class for a page of the World Cup shop, hosted by WorldCupShopActivity. createView inflates
 * the subclass's layout once, keeps it in rootView and calls createViews on that first pass only.
 * On every call it then enters the page, as isDelayed chooses: either after a 300 ms delay
 * preceded by onPreShow and font application, or at once.
 */
package com.dorrevo.bikerace.worldcup.shop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.activities.WorldCupShopActivity;

public abstract class ShopPage {
	
	protected WorldCupShopActivity activity;
	protected View rootView;
	
	protected ShopPage(WorldCupShopActivity activity) {
		// Subclasses and their listeners use activity without checking, so a null is rejected
		// here.
		if (activity == null) {
			throw new IllegalArgumentException("Activity cannot be null!");
		}
		this.activity = activity;
	}
	
	public View createView(final Bundle bundle) {
		// Later calls reuse the cached view and skip createViews.
		if (rootView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(getLayoutId(), null);
			
			createViews();
		}
		
		if (isDelayed()) {
			// Delayed path: onPreShow, then fonts, then onEnter with the captured bundle; fonts
			// are applied here and not on the immediate path.
			rootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					onPreShow();
					FontHelper.applyFonts(activity, rootView);
					onEnter(bundle);
				}
			}, 300);
		}else {
			// The immediate path skips onPreShow and FontHelper.
			onEnter(bundle);
		}

		return rootView;
	}

	protected abstract boolean isDelayed();
	protected abstract int getLayoutId();
	protected abstract void createViews();
	public abstract void onEnter(Bundle bundle);
	public abstract void onPause();
	public abstract void onPreShow();
	
}
