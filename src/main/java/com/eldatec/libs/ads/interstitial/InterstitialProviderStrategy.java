package com.eldatec.libs.ads.interstitial;

/**
 * Strategy for picking the provider that shows an interstitial.
 *
 */
interface InterstitialProviderStrategy {

	/**
	 * Returns true only when an interstitial was actually shown.
	 */
	boolean showInterstitial(String placement, String tag);

	/**
	 * May start caching on providers that are not ready.
	 */
	boolean isReadyToShow(String placement, String tag);

}
