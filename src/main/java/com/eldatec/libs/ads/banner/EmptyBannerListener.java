/*
 * Listener whose callbacks do nothing; BannerManager uses the shared instance when given no
 * listener.
 */
package com.eldatec.libs.ads.banner;

public class EmptyBannerListener implements BannerEventListener {
    public static final BannerEventListener SINGLETON = new EmptyBannerListener();

    @Override public void onBannerRequest(Banner banner) {}
    @Override public void onBannerView(Banner banner) {}
    @Override public void onBannerFail(Banner banner) {}
    @Override public void onBannerClick(Banner banner) {}
}
