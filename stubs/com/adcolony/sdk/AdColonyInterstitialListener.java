// Stand-in for the AdColony SDK (com.adcolony.sdk.AdColonyInterstitialListener).
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
    /**
     * Never called here, since the stub AdColony.requestInterstitial returns false without
     * serving, whereas the real SDK calls it on a fill.
     */
    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onOpened(AdColonyInterstitial ad) {
    }

    public void onClosed(AdColonyInterstitial ad) {
    }
}
