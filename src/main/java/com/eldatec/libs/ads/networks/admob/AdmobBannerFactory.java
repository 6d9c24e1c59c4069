/*
 * Builds an AdMob banner for BannerManager, first initialising the network with the activity and
 * then reading the banner unit id from its config.
 */
package com.eldatec.libs.ads.networks.admob;

import android.app.Activity;

import com.eldatec.libs.ads.banner.Banner;
import com.eldatec.libs.ads.banner.BannerEventListener;
import com.eldatec.libs.ads.banner.BannerFactory;

/** Makes AdMob banners with the unit id from the network's config. */
public class AdmobBannerFactory implements BannerFactory {
    private final AdMobAdNetwork network;

    public AdmobBannerFactory(AdMobAdNetwork network) {
        this.network = network;
    }

    @Override
    public Banner create(Activity activity, BannerEventListener listener) {
        // Runs on every create, not once per factory.
        network.init(activity);
        return new AdMobBanner(activity, network.getConfig().get(AdMobAdNetwork.FIELD_UNIT_ID_BANNER),
                listener, "AdMobBanner");
    }

    /**
     * Holds nothing of its own to release.
     */
    @Override
    public void destroy() {
    }
}
