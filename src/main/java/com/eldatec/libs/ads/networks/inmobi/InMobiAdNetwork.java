package com.eldatec.libs.ads.networks.inmobi;

import android.app.Activity;
import android.text.TextUtils;

import com.inmobi.sdk.InMobiSdk;
import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad network backed by the InMobi SDK, offering banners and interstitials. It is configured by an
 * account id and numeric placement ids.
 */
public class InMobiAdNetwork extends AdNetwork {
    static final String FIELD_ACCOUNT_ID = "accountId";

    static final String FIELD_BANNER_ID = "bannerPlacementId";

    static final String FIELD_INTERSTITIAL_ID = "interstitialPlacementId";

    public InMobiAdNetwork() {
        bannerFactory = new InMobiBannerFactory(this);
        interstitial = new InMobiInterstitialProvider(this);
    }

    /**
     * If a placement argument is null or empty, that provider is set to null so the ad type is not
     * offered. Only non-empty placement ids are written to the config.
     */
    public InMobiAdNetwork(String accountId, String banner, String interstitial) {
        this();

        if (TextUtils.isEmpty(banner)) {
            bannerFactory = null;
        }
        if (TextUtils.isEmpty(interstitial)) {
            this.interstitial = null;
        }

        Map<String, String> cfg = new HashMap<String, String>(3);
        cfg.put(FIELD_ACCOUNT_ID, accountId);
        if (!TextUtils.isEmpty(banner)) {
            cfg.put(FIELD_BANNER_ID, banner);
        }
        if (!TextUtils.isEmpty(interstitial)) {
            cfg.put(FIELD_INTERSTITIAL_ID, interstitial);
        }
        setConfig(cfg);
    }


    @Override
    public String getProviderName() {
        return "inmobi";
    }

    @Override
    public String getAnalyticsAcronym() {
        return "im";
    }

    @Override
    protected boolean shouldApply(Map<String, String> cfg) {
        // application id should be set and at least one placement should exists
        if (!super.shouldApply(cfg)) {
            // super checks config
            return false;

        } else if (!cfg.containsKey(FIELD_ACCOUNT_ID) ||
                (!cfg.containsKey(FIELD_BANNER_ID) && !cfg.containsKey(FIELD_INTERSTITIAL_ID))) {
            Logger.warn(this, "Can't apply config: missing keys");
            return false;

        } else if (cfg.containsKey(FIELD_BANNER_ID)) {
            // when present, banner placement ID should be of a Long type
            try {
                // The parsed value is discarded; this only validates the id. Long.parseLong also
                // throws for a null or empty value, so a key that is present but empty rejects the
                // whole config.
                Long.parseLong(cfg.get(FIELD_BANNER_ID));
            } catch (NumberFormatException nfe) {
                Logger.warn(this, "Can't apply config: banner placement ID should be a numeric value");
                return false;
            }
        }

        // This is a separate if, not an else: it runs after a banner id passes, so both ids must
        // be numeric when both are present.
        if (cfg.containsKey(FIELD_INTERSTITIAL_ID)) {
            // when present, interstitial placement ID should be of a Long type
            try {
                Long.parseLong(cfg.get(FIELD_INTERSTITIAL_ID));
            } catch (NumberFormatException nfe) {
                Logger.warn(this, "Can't apply config: interstitial placement ID should be a numeric value");
                return false;
            }
        }

        return true;
    }

    @Override
    protected void initInternal(Activity activity) {
        // shouldApply guarantees the account id key exists before init can be reached with this
        // config.
        InMobiSdk.init(activity, config.get(FIELD_ACCOUNT_ID));
    }
}
