package com.eldatec.libs.ads.interstitial;

import com.eldatec.libs.ads.network.AdNetwork;

/**
 * Base implementation of the Interstitial interface, bound to an AdNetwork.
 * Keeps the listener and the regular/cross promo flags, and picks the
 * analytics acronym depending on whether cross promo is in use.
 */
public abstract class InterstitialProvider<N extends AdNetwork> implements Interstitial {

	private static final String CROSSPROMO_ANALYTICS_ACRONYM = "xp";

	protected final String LOG_TAG;
	/**
	 * The interstitial listener.
	 */
	protected InterstitialListeners interstitialListener;
	/**
	 * The ad network information object.
	 */
	protected final N adNetwork;

	private boolean regularAdsEnabled;
	private boolean crossPromoEnabled;
	private boolean crossPromoInUse;

	public InterstitialProvider(N adNetwork) {
		LOG_TAG = getClass().getSimpleName();
		// The listener is never null; until one is set, callbacks go to the no-op instance.
		interstitialListener = EmptyInterstitialListener.SINGLETON;

		this.adNetwork = adNetwork;
	}

	@Override
	public InterstitialListeners getListeners() {
		return interstitialListener;
	}

	@Override
	public void setListeners(InterstitialListeners listener) {
		// A null listener is replaced by the no-op instance, keeping the non-null rule.
		if (listener == null) {
			listener = EmptyInterstitialListener.SINGLETON;
		}
		this.interstitialListener = listener;
	}

	@Override
	public void setRegularAdsEnabled(boolean enabled) {
		this.regularAdsEnabled = enabled;
	}

	@Override
	public void setCrossPromoEnabled(boolean enabled) {
		this.crossPromoEnabled = enabled;
	}

	/**
	 * This sets crossPromoInUse as a side effect. getAnalyticsAcronym reflects the tag of the most
	 * recent call.
	 */
	@Override
	public boolean isSupported(String tag) {
		// setting up crosspromo flag
		crossPromoInUse = false;
		boolean result = true;
		if (InterstitialManager.CROSSPROMO_TAG.equals(tag)) {
			// CROSSPROMO
			if (crossPromoEnabled && adNetwork.isCrossPromoSupported()) {
				crossPromoInUse = true;
			} else {
				result = false;
			}
		} else {
			// INTERSTITIALS
			result = regularAdsEnabled;
		}
		return result;
	}

	@Override
	public String getAnalyticsAcronym() {
		// This depends on the last isSupported call, so call isSupported with the right tag first.
		return crossPromoInUse ? adNetwork.getCrossPromoAnalyticsAcronym() : adNetwork.getAnalyticsAcronym();
	}
	
	@Override
	public void destroy() {
	}
}
