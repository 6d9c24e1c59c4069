/*
 * Base for ad provider plugins: each subclass fills in some of the banner, interstitial and video
 * extension fields, and the has/get methods report whichever of them are non-null. A provider
 * setup arrives through setConfig, which stores it only when shouldApply accepts it and then sets
 * shouldInit again. init then calls the subclass initInternal once per accepted setup and clears
 * shouldInit afterwards. enableProviders switches regular and cross-promo serving on the
 * interstitial and video extensions, and destroy releases whichever extensions exist.
 */
package com.eldatec.libs.ads.network;

import android.app.Activity;

import com.eldatec.libs.ads.AdType;
import com.eldatec.libs.ads.AdsConfig;
import com.eldatec.libs.ads.banner.BannerFactory;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;

import java.util.Collections;
import java.util.Map;

/**
 * This abstract class defines the methods that all the plugins have to implement inside, the method which is
 * extended by our ad providers for each mediator.
 */
public abstract class AdNetwork {

	private static final String CROSSPROMO_ANALYTICS_ACRONYM = "xp";

	/**
	 * Starts as an empty immutable map, so lookups before any accepted setup return null, and any
	 * non-empty setup differs from it.
	 */
	protected Map<String, String> config = Collections.emptyMap();

	protected AnalyticsManager analyticsManager;
	protected boolean initialized;

	protected BannerFactory bannerFactory;
	protected Interstitial interstitial;
	protected VideoAd videoAd;
	/**
	 * True until an init succeeds, and set back to true whenever a new setup is accepted, so a
	 * changed configuration makes init call initInternal again.
	 */
	protected boolean shouldInit = true;

	// ------ API ------

	public abstract String getProviderName();

	public abstract String getAnalyticsAcronym();

    public String getCrossPromoAnalyticsAcronym() {
        return CROSSPROMO_ANALYTICS_ACRONYM;
    }

    public boolean hasBanner() {
		return bannerFactory != null;
	}

	public boolean hasInterstitial() {
		return interstitial != null;
	}

	public boolean hasVideoAd() {
		return videoAd != null;
	}

	public boolean isCrossPromoSupported() {
		return false;
	}

	public Interstitial getInterstitial() {
		return interstitial;
	}

	public BannerFactory getBannerFactory() {
		return bannerFactory;
	}

	public VideoAd getVideoAd() {
		return videoAd;
	}

	/**
	 * Returns false only for a null activity or when no init is needed. If initInternal throws,
	 * the exception is logged and initialized and shouldInit keep their earlier values, so a later
	 * init call tries again.
	 */
	public  boolean init(Activity hostActivity) {
		boolean result = false;

		Logger.log(this, "Initializing SDK");

		if (hostActivity == null) {
			Logger.warn(this, "init failed - null activity given");
		} else if (!shouldInit) {
			Logger.warn(this, "init failed - no need to initialize");
		} else {
			try {
				initInternal(hostActivity);
				initialized = true;
				shouldInit = false;
			} catch (Exception e) {
				Logger.warn(this, "init failed", e);
			}
			result = true;
		}
		return result;
	}

	protected abstract void initInternal(Activity activity);

	public AnalyticsManager getAnalyticsManager() {
		return analyticsManager;
	}

	public void setAnalyticsManager(AnalyticsManager analyticsManager) {
		this.analyticsManager = analyticsManager;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(AdsConfig adsConfig) {
		setConfig(adsConfig.getProviderSetup(this));
	}
	public void setConfig(Map<String, String> providerSetup) {
		if (shouldApply(providerSetup)) {
			config = providerSetup;
			shouldInit = true;
		}
	}

	/**
	 * Rejects null, empty or unchanged setups. Equality is by map contents, so an identical map
	 * read from a new AdsConfig does not cause another init. Subclasses can add their own checks
	 * after calling this.
	 */
	protected boolean shouldApply(Map<String, String> providerSetup) {
		boolean result = false;

		Logger.log(this, "Checking provider setup: " + providerSetup);

		if (providerSetup == null || providerSetup.isEmpty()) {
			Logger.warn(this, "Can't apply: null or empty");
		} else if (providerSetup.equals(config)) {
			Logger.warn(this, "Can't apply: no changes");
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Banners are not touched here. Each of the other two extensions gets its two flags from
	 * looking up getProviderName() for its ad type in the regular and cross-promo lists.
	 */
	public void enableProviders(final AdsConfig.ProvidersByAdType regularProviders, final AdsConfig.ProvidersByAdType crossPromoProviders) {

		if (interstitial != null) {
			interstitial.setRegularAdsEnabled(regularProviders.isRegistered(getProviderName(), AdType.INTERSTITIAL));
			interstitial.setCrossPromoEnabled(crossPromoProviders.isRegistered(getProviderName(), AdType.INTERSTITIAL));
		}

		if (videoAd != null) {
			videoAd.setRegularAdsEnabled(regularProviders.isRegistered(getProviderName(), AdType.VIDEO));
			videoAd.setCrossPromoEnabled(crossPromoProviders.isRegistered(getProviderName(), AdType.VIDEO));
		}
	}

	public void destroy() {
		Logger.log(this, "Destroying SDK");
		if (bannerFactory != null) {
			bannerFactory.destroy();
		}
		if (interstitial != null) {
			interstitial.destroy();
		}
		if (videoAd != null) {
			videoAd.destroy();
		}
	}
}
