/*
 * Callbacks for a banner's request, view, failure and click, each given the banner concerned.
 */
package com.eldatec.libs.ads.banner;

public interface BannerEventListener {
    void onBannerRequest(Banner banner);

    void onBannerView(Banner banner);

    void onBannerFail(Banner banner);

    void onBannerClick(Banner banner);
}
