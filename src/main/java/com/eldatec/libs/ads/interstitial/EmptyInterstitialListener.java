/*
 * Implements the interstitial listener callbacks with empty bodies, so that code can hold a
 * listener object and call it without checking for null.
 */
package com.eldatec.libs.ads.interstitial;

public class EmptyInterstitialListener implements InterstitialListeners {

	/**
	 * Stateless shared instance; one object serves every caller, and InterstitialProvider falls
	 * back to it when handed a null listener.
	 */
	public static final InterstitialListeners SINGLETON = new EmptyInterstitialListener();

	@Override public void onInterstitialClick(Interstitial provider, String tag) {}
	@Override public void onInterstitialRequest(Interstitial provider, String tag) {}
	@Override public void onInterstitialView(Interstitial provider, String tag) {}
	@Override public void onInterstitialClose(Interstitial provider, String tag) {}
	@Override public void onInterstitialFail(Interstitial provider, String tag) {}
	@Override public void onInterstitialNoShow(Interstitial provider, String tag) {}
	@Override public void onInterstitialCache(Interstitial provider, String tag) {}
	
}
