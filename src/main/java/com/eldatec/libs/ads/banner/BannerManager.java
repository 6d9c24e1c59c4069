/*
 * Keeps one slot per container: the slot holds the current banner, its network index and a failure
 * count, and is that banner's listener, so it sees failures and forwards every event to the app's
 * listener. createAdView builds a banner without loading it, and show loads it when allowed. On
 * failure the slot swaps in the next network's banner in the same container.
 */
package com.eldatec.libs.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.eldatec.libs.ads.AdsConditions;
import com.eldatec.libs.ads.AdsController;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts banners into the screens' containers. PRIORITY starts each container with the first
 * network and moves down the list when a banner fails; ROUND_ROBIN starts each new container with
 * the next network in turn. A banner loads only while the conditions allow banners.
 */
public class BannerManager {
    /**
     * A private copy, so later changes to the caller's list don't shift the indexes that slots
     * hold.
     */
    private final List<BannerFactory> factories;
    private final AdsController.SwitchingPolicy policy;
    private final BannerEventListener listener;
    private final AdsConditions conditions;
    private final Map<BannerContainerView, Slot> slots = new HashMap<>();
    /**
     * Network index the next ROUND_ROBIN container starts with, e.g. with 3 networks successive
     * containers start at 0, 1, 2, 0.
     */
    private int nextRoundRobin;

    private final class Slot implements BannerEventListener {
        final Activity activity;
        final BannerContainerView container;
        int factoryIndex;
        int failures;
        Banner banner;
        boolean paused;

        Slot(Activity activity, BannerContainerView container, int factoryIndex) {
            this.activity = activity;
            this.container = container;
            this.factoryIndex = factoryIndex;
        }

        @Override
        public void onBannerRequest(Banner b) {
            listener.onBannerRequest(b);
        }

        @Override
        public void onBannerView(Banner b) {
            // A shown ad resets the count, so a later run of failures gets a full pass through the
            // networks again.
            failures = 0;
            listener.onBannerView(b);
        }

        @Override
        public void onBannerFail(Banner b) {
            listener.onBannerFail(b);
            // try the next network, once round the list
            if (b == banner && ++failures < factories.size()) {
                switchTo(this, (factoryIndex + 1) % factories.size());
                // switchTo leaves banner null when building throws, which ends the chain; the new
                // banner loads only if banners are still allowed.
                if (banner != null && conditions.shouldShowBanner()) {
                    banner.loadAd();
                }
            }
        }

        @Override
        public void onBannerClick(Banner b) {
            listener.onBannerClick(b);
        }
    }

    public BannerManager(List<BannerFactory> factories, AdsController.SwitchingPolicy policy,
                         BannerEventListener listener, AdsConditions conditions) {
        this.factories = new ArrayList<>(factories);
        this.policy = policy;
        this.listener = listener != null ? listener : EmptyBannerListener.SINGLETON;
        this.conditions = conditions;
    }

    public void createAdView(Activity activity, BannerContainerView container) {
        if (activity == null || container == null || factories.isEmpty()) {
            return;
        }
        // Drops any slot the container already had, destroying its banner, before a new one is
        // made.
        destroyAdView(container);
        int index = 0;
        if (policy == AdsController.SwitchingPolicy.ROUND_ROBIN) {
            index = nextRoundRobin;
            nextRoundRobin = (nextRoundRobin + 1) % factories.size();
        }
        Slot slot = new Slot(activity, container, index);
        // The slot is stored before the banner is built, so it stays in the map with a null banner
        // if building fails.
        slots.put(container, slot);
        switchTo(slot, index);
    }

    private void switchTo(Slot slot, int index) {
        if (slot.banner != null) {
            slot.banner.destroyAd();
            slot.container.removeView(slot.banner);
        }
        slot.factoryIndex = index;
        try {
            Banner banner = factories.get(index).create(slot.activity, slot);
            float density = slot.activity.getResources().getDisplayMetrics().density;
            // Before layout the container's width is 0, so the screen width is used. Pixels over
            // density give dp: 1080 px at density 3.0 is 360 dp, which picks SMALL.
            int widthPx = slot.container.getWidth() > 0 ? slot.container.getWidth()
                    : slot.activity.getResources().getDisplayMetrics().widthPixels;
            banner.setBannerSize(Banner.BannerSize.forWidth(widthPx / density));
            slot.container.addView(banner, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            slot.banner = banner;
        } catch (RuntimeException e) {
            Logger.warn(this, "Banner couldn't be created", e);
            slot.banner = null;
        }
    }

    /** The banner that the container holds now, or null. */
    public Banner getBanner(BannerContainerView container) {
        Slot slot = slots.get(container);
        return slot == null ? null : slot.banner;
    }

    public void destroyAdView(BannerContainerView container) {
        Slot slot = slots.remove(container);
        if (slot != null && slot.banner != null) {
            slot.banner.destroyAd();
            container.removeView(slot.banner);
        }
    }

    /** A banner that was loading when paused loads again on resume. */
    public void pauseAdView(BannerContainerView container) {
        Slot slot = slots.get(container);
        if (slot != null && slot.banner != null) {
            // Remembers whether it was loading, because stopAd clears that flag.
            slot.paused = slot.banner.isLoading();
            slot.banner.stopAd();
        }
    }

    public void resumeAdView(BannerContainerView container) {
        Slot slot = slots.get(container);
        // Also reloads a banner still marked loading without a pause; stopAd first lets the
        // network stop the current load before a fresh one.
        if (slot != null && slot.banner != null && (slot.paused || slot.banner.isLoading())) {
            slot.paused = false;
            slot.banner.stopAd();
            slot.banner.loadAd();
        }
    }

    public void show(boolean show, BannerContainerView container) {
        Banner banner = getBanner(container);
        if (banner == null) {
            return;
        }
        // A request to show is treated as a hide when conditions forbid banners: the banner stops
        // and the container is gone.
        if (show && conditions.shouldShowBanner()) {
            container.setVisibility(View.VISIBLE);
            // Skips loadAd while a load is already marked, so repeated show calls don't restart
            // it.
            if (!banner.isLoading()) {
                banner.loadAd();
            }
        } else {
            banner.stopAd();
            container.setVisibility(View.GONE);
        }
    }
}
