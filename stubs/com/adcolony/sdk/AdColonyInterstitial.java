// Stand-in for the AdColony SDK (com.adcolony.sdk.AdColonyInterstitial): a filled ad, never created here.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneId;

    AdColonyInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean isExpired() {
        return true;
    }

    public boolean show() {
        return false;
    }
}
