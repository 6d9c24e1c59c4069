/*
 * Sets up the AppLovin network with an interstitial provider and a rewarded video provider, both
 * bound to this instance. initInternal starts the AppLovin SDK with the given activity. The
 * constructor sets a config that contains FIELD_KEY, so the presence check in shouldApply passes
 * for that config without the caller supplying a key.
 */
package com.eldatec.libs.ads.networks.applovin;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;
import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

public class AppLovinAdNetwork extends AdNetwork {

    /**
     * shouldApply checks only that this key is present; it does not examine the value.
     */
    static final String FIELD_KEY = "key";

    public AppLovinAdNetwork() {
        this.interstitial = new AppLovinInterstitialProvider(this);
        this.videoAd = new AppLovinVideoAdProvider(this);
        Map<String, String> config = new HashMap<String, String>(1);
        config.put(FIELD_KEY, "<defined-in-manifest>"); // stored in the manifest
        setConfig(config);
    }

    @Override
    public String getProviderName() {
        return "applovin";
    }
    
    @Override
    public String getAnalyticsAcronym() {
        return "al";
    }

    @Override
    protected void initInternal(Activity activity) {
        // Starts the AppLovin SDK using the given activity.
        AppLovinSdk.initializeSdk(activity);
    }

    @Override
    protected boolean shouldApply(Map<String, String> config) {
        boolean shouldApply = false;

        if (super.shouldApply(config)) {
            // Rejects the config when the base rules fail or the key is absent, and logs a warning
            // only in the second case.
            if (!config.containsKey(FIELD_KEY)) {
                Logger.warn(this, "Can't apply config: missing keys");
            } else {
                shouldApply = true;
            }
        }

        return shouldApply;
    }
}
