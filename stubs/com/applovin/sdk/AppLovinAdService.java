// Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinAdService): loads nothing; the listener is never called.
package com.applovin.sdk;

public class AppLovinAdService {
    AppLovinAdService() {
    }

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
    }
}
