package com.eldatec.libs.ads.videoad;

import android.app.Activity;

import com.eldatec.libs.ads.network.AdNetwork;

/**
 * Skeletal {@link VideoAd} implementation.
 *
 * This skeletal implementation provides all of the components that do
 * not tend to be affected by the specific Video Ad Provider that is being
 * integrated.
 */
public abstract class VideoAdProvider<N extends AdNetwork> implements VideoAd {
	
	/**
	 * Taken from the runtime subclass, so each provider logs under its own class name.
	 */
	protected final String LOG_TAG = getClass().getSimpleName();

	/** The active listener that handles all the video ad events. */
	protected VideoAdListeners videoListener = EmptyVideoListener.SINGLETON;

	protected final N adNetwork;

	protected boolean regularAdsEnabled;
	protected boolean crossPromoEnabled;
	protected boolean crossPromoInUse;
	
	
	/**
	 * Constructs a new {@code VideoAdProvider} instance.
	 *
	 * @param adNetwork the ad network backing this provider
	 */
	public VideoAdProvider(N adNetwork) {
		this.adNetwork = adNetwork;
	}
	
	
	/**
	 * Returns the active video ad creator provider event listener.
	 *
	 * @return {@code VideoAdListeners}
	 */
	@Override
	public VideoAdListeners getListeners() {
		return videoListener;
	}
	

	/**
     * Sets the video ad event listener.
     * 
	 * @param listener the {@code VideoAdListeners}
	 */
	@Override
	public void setListeners(VideoAdListeners listener) {
		// A null listener falls back to the no-op one, so videoListener is never null.
		videoListener = (listener != null) ? listener : EmptyVideoListener.SINGLETON;
	}

	@Override
	public void setRegularAdsEnabled(boolean enabled) {
		regularAdsEnabled = enabled;
	}
	
	@Override
	public void setCrossPromoEnabled(boolean enabled) {
		crossPromoEnabled = enabled;
	}
	
	/**
	 * Side effect: records whether the cross-promo placement was chosen, and getAnalyticsAcronym
	 * reads that flag. A regular placement needs regularAdsEnabled. The cross-promo one needs the
	 * flag and support from the network.
	 */
	@Override
	public boolean isSupported(String placementId) {
		crossPromoInUse = false;
		boolean supported = true;
		if (VideoAdManager.CROSSPROMO_TAG.equals(placementId)) {
			if (crossPromoEnabled && adNetwork.isCrossPromoSupported()) {
				crossPromoInUse = true;
			} else {
				supported = false;
			}
		} else {
			supported = regularAdsEnabled;
		}
		
		return supported;
	}
	
	
	/**
	 * Reflects only the most recent isSupported call, so call isSupported for the same placement
	 * first.
	 */
	@Override
	public String getAnalyticsAcronym() {
		return (crossPromoInUse) ? adNetwork.getCrossPromoAnalyticsAcronym()
				: adNetwork.getAnalyticsAcronym();
	}


	/**
	 * Called when {@code Activity.onCreate()} is called.
	 *
	 * @param activity the parent {@code Activity}
	 */
	@Override
	public void onActivityCreate(Activity activity) { }


	/**
	 * Called when {@code Activity.onStart()} is called.
	 */
	@Override
	public void onActivityStart() { }


	/**
	 * Called when {@code Activity.onResume()} is called.
	 */
	@Override
	public void onActivityResume() { }


	/**
	 * Called when {@code Activity.onPause()} is called.
	 */
	@Override
	public void onActivityPause() { }


	/**
	 * Called when {@code Activity.onDestroy()} is called.
	 */
	@Override
	public void onActivityDestroy() { }


	/**
	 * Called when {@code Activity.onStop()} is called.
	 */
	@Override
	public void onActivityStop() { }


	/** Called when this ad provider is being put to rest. */
	@Override
	public void destroy() { }

}
