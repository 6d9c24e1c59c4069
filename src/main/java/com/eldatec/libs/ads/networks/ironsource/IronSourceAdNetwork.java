/*
 * Sets up the ironSource mediation SDK as an ad network offering interstitials and rewarded video,
 * with the app id as its only required config key. One IronSourceListener is created in the
 * constructor and shared by both providers, which reach it through getListener to set the event
 * tag. initInternal starts the SDK for both ad units and registers that same listener for
 * interstitial, rewarded video and rewarded interstitial callbacks.
 */
package com.eldatec.libs.ads.networks.ironsource;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

public class IronSourceAdNetwork extends AdNetwork {

    private static final String FIELD_APP_ID = "appId";
    private IronSourceListener listener;

    public IronSourceAdNetwork() {
        interstitial = new IronSourceInterstitialProvider(this);
        videoAd = new IronSourceVideoAdProvider(this);
        listener = new IronSourceListener(this);
    }

    /**
     * Builds a config holding only the app id and passes it to setConfig, which the no-argument
     * constructor never does.
     */
    public IronSourceAdNetwork(String applicationId) {
        this();
        Map<String, String> cfg = new HashMap<String, String>(2);
        cfg.put(FIELD_APP_ID, applicationId);
        setConfig(cfg);
    }

    @Override
    public String getProviderName() {
        return "ironsource";
    }

    @Override
    public String getAnalyticsAcronym() {
        return "ss";
    }

    @Override
    public boolean isCrossPromoSupported() {
        return false;
    }

    public IronSourceListener getListener() {
        return listener;
    }

    @Override
    protected boolean shouldApply(Map<String, String> cfg) {
        if (!super.shouldApply(cfg)) {
            return false;

        } else if (!cfg.containsKey(FIELD_APP_ID)) {
            Logger.warn(this, "Can't apply config: missing keys");
            return false;
        }

        return true;
    }

    @Override
    protected void initInternal(Activity activity) {
        IronSource.init(activity, config.get(FIELD_APP_ID), IronSource.AD_UNIT.INTERSTITIAL,IronSource.AD_UNIT.REWARDED_VIDEO);
        IronSource.setInterstitialListener(listener);
        IronSource.setRewardedVideoListener(listener);
        IronSource.setRewardedInterstitialListener(listener);
    }

}
