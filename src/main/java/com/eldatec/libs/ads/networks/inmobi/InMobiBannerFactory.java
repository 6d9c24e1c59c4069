/*
 * Builds an InMobi banner for BannerManager after initialising the network with the activity, with
 * the placement id read from config as a long.
 */
package com.eldatec.libs.ads.networks.inmobi;

import android.app.Activity;

import com.eldatec.libs.ads.banner.Banner;
import com.eldatec.libs.ads.banner.BannerEventListener;
import com.eldatec.libs.ads.banner.BannerFactory;

/** Makes InMobi banners with the banner placement id from the network's config. */
public class InMobiBannerFactory implements BannerFactory {
    private final InMobiAdNetwork network;

    public InMobiBannerFactory(InMobiAdNetwork network) {
        this.network = network;
    }

    @Override
    public Banner create(Activity activity, BannerEventListener listener) {
        network.init(activity);
        // A missing or non-numeric id throws NumberFormatException here; BannerManager.switchTo
        // catches it and leaves that slot without a banner.
        long placementId = Long.parseLong(network.getConfig().get(InMobiAdNetwork.FIELD_BANNER_ID));
        return new InMobiBanner(activity, placementId, listener, "InMobiBanner");
    }

    @Override
    public void destroy() {
    }
}
