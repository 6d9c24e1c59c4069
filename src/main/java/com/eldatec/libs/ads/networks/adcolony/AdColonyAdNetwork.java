/*
 * AdColony plugin that owns a single video extension and turns a setup holding appId, zoneId and
 * an optional xpZoneId into a one-time SDK configuration. A setup is accepted only while the
 * network is not yet initialized and only when both required keys are present. After the first
 * successful init, later setups are refused, so shouldInit stays false and init does nothing more.
 */
package com.eldatec.libs.ads.networks.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Plugin implementation for AdColony
 */
public class AdColonyAdNetwork extends AdNetwork {

    static final String FIELD_APP_ID = "appId";
    static final String FIELD_ZONE_ID = "zoneId";
    static final String FIELD_XP_ZONE_ID = "xpZoneId";

    public AdColonyAdNetwork() {
        videoAd = new AdColonyVideoAdProvider(this);
    }

    /**
     * Builds a two-key setup that setConfig accepts against the empty starting config, since both
     * required keys are present even if a value is null.
     */
    public AdColonyAdNetwork(String apiKey, String zoneId) {
        this();
        Map<String, String> providerSetup = new HashMap<>(2);
        providerSetup.put(FIELD_APP_ID, apiKey);
        providerSetup.put(FIELD_ZONE_ID, zoneId);
        setConfig(providerSetup);
    }

    public AdColonyAdNetwork(String appId, String zoneId, String xpZoneId) {
        this();
        Map<String, String> config = new HashMap<>(3);
        config.put(FIELD_APP_ID, appId);
        config.put(FIELD_ZONE_ID, zoneId);
        config.put(FIELD_XP_ZONE_ID, xpZoneId);
        setConfig(config);
    }

    @Override
    public String getProviderName() {
        return "adcolony";
    }

    @Override
    public String getAnalyticsAcronym() {
        return "ac";
    }

    /**
     * Depends only on whether the key is present, so an xpZoneId entry mapped to null still
     * reports support.
     */
    @Override
    public boolean isCrossPromoSupported() {
        return config.containsKey(FIELD_XP_ZONE_ID);
    }

    @Override
    protected boolean shouldApply(Map<String, String> providerSetup) {
        boolean result = false;
        if (super.shouldApply(providerSetup)) {
            if (initialized) {
                Logger.warn(this, "Can't apply config: this network does not support reconfiguration");
            } else if (!providerSetup.containsKey(FIELD_APP_ID) || !providerSetup.containsKey(FIELD_ZONE_ID)) {
                Logger.warn(this, "Can't apply config: missing keys");
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * The configure call is posted to the main looper, so this method returns before the SDK is
     * configured, and an exception thrown inside the posted task does not reach the catch in the
     * base init.
     */
    @Override
    protected void initInternal(final Activity activity) {
        if (initialized) {
            Logger.warn(this, "init failed - this network does not support reconfiguration");
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String[] zoneIds;
                    // The regular zone comes first, then the cross-promo zone. For example, with
                    // zoneId Z1 and xpZoneId Z2 the SDK is given {Z1, Z2}.
                    if (config.containsKey(FIELD_XP_ZONE_ID)) {
                        zoneIds = new String[]{config.get(FIELD_ZONE_ID), config.get(FIELD_XP_ZONE_ID)};
                    } else {
                        zoneIds = new String[]{config.get(FIELD_ZONE_ID)};
                    }

                    String appId = config.get(FIELD_APP_ID);

                    // A missing appId skips configuration without logging anything.
                    if (appId != null) {
                        AdColony.configure(activity, appId, zoneIds);
                    }
                }
            });
        }
    }
}
