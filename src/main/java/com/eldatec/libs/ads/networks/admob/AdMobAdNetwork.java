/*
 * Runs a banner-only AdMob network: the constructor gives banner creation to a factory bound to
 * this network. A config is accepted only if the base checks pass and a banner unit id is present.
 * The config can be set later, or passed through the one-argument constructor, which wraps the
 * unit id in a one-entry map.
 */
package com.eldatec.libs.ads.networks.admob;

import android.app.Activity;

import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

public class AdMobAdNetwork extends AdNetwork {

    /**
     * Config key for the banner unit id. It is package-private, so other classes in this package
     * can read it.
     */
    static final String FIELD_UNIT_ID_BANNER = "unitIdBanner";

    public AdMobAdNetwork() {
        bannerFactory = new AdmobBannerFactory(this);
    }

    public AdMobAdNetwork(String unitIdBanner) {
        // Chains to the no-arg constructor so the banner factory exists before the config is
        // applied.
        this();
        Map<String, String> config = new HashMap<String, String>(1);
        config.put(FIELD_UNIT_ID_BANNER, unitIdBanner);
        setConfig(config);
    }

    @Override
    public String getProviderName() {
        return "admob";
    }
    
    @Override
    public String getAnalyticsAcronym() {
        return "am";
    }

    @Override
    protected void initInternal(Activity activity) {
    }

    @Override
    protected boolean shouldApply(Map<String, String> config) {
        boolean shouldApply = false;

        // Both checks must pass, base rules first. The key only has to be present, so any value,
        // even null, passes here.
        if (super.shouldApply(config)) {
            if (!config.containsKey(FIELD_UNIT_ID_BANNER)) {
                Logger.warn(this, "Can't apply config: missing keys");
            } else {
                shouldApply = true;
            }
        }

        return shouldApply;
    }


}
