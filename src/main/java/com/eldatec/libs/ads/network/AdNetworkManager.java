package com.eldatec.libs.ads.network;

import com.eldatec.libs.ads.AdType;
import com.eldatec.libs.ads.AdsConfig;
import com.eldatec.libs.ads.banner.BannerFactory;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Ad Networks Manager takes care of creating new instances of the
 * Ad Networks and updating them in case a change in the configuration exists
 * (particularly in case of adding or removing the different Networks).
 *
 * Every time that the manager is initialized, it supplies every network that will be
 * used, like it is done in the "init" method, which reconfigures the Ad Network (in case the options were changed).
 *
 * For a new Ad Network to be recognized by the Manager, it has to be included in the registry (REGISTRY variable).
 *
 * Inside the manager we can differentiate between Banner, Interstitial and Video extension getters, which return
 * the extensions of the created Ad Networks for the providers configured for each ad type.
 */

public class AdNetworkManager {

	/**
	 * Registry with all the known {@link AdNetwork} plugins,
	 * in the format {provider name: class canonical name}
	 */
	public final static Map<String, String> REGISTRY = new HashMap<>();

	static {
		REGISTRY.put("adcolony",        "com.eldatec.libs.ads.networks.adcolony.AdColonyAdNetwork");
		REGISTRY.put("admob",           "com.eldatec.libs.ads.networks.admob.AdMobAdNetwork");
		REGISTRY.put("applovin",        "com.eldatec.libs.ads.networks.applovin.AppLovinAdNetwork");
		REGISTRY.put("chartboost",      "com.eldatec.libs.ads.networks.chartboost.ChartboostAdNetwork");
		REGISTRY.put("facebook",        "com.eldatec.libs.ads.networks.facebook.FacebookAdNetwork");
		REGISTRY.put("inmobi",          "com.eldatec.libs.ads.networks.inmobi.InMobiAdNetwork");
		REGISTRY.put("ironsource",      "com.eldatec.libs.ads.networks.ironsource.IronSourceAdNetwork");
		REGISTRY.put("mopub",           "com.eldatec.libs.ads.networks.mopub.MopubAdNetwork");
		REGISTRY.put("tfgadnet",        "com.eldatec.libs.ads.networks.tfgadnet.TFGAdNetAdNetwork");
		REGISTRY.put("tfgsurvey",       "com.eldatec.libs.ads.networks.tfgsurvey.TfgSurveyAdNetwork");
		REGISTRY.put("unityads",        "com.eldatec.libs.ads.networks.unityads.UnityAdsAdNetwork");
		REGISTRY.put("vungle",          "com.eldatec.libs.ads.networks.vungle.VungleAdNetwork");
		REGISTRY.put("dummy",           "com.eldatec.libs.ads.utils.DummyAdNetwork");
		REGISTRY.put("tfgtestprovider", "com.eldatec.libs.tfgtestprovider.TFGAdNetwork");
		REGISTRY.put("tfgtestprovider2","com.eldatec.libs.tfgtestprovider2.TFGAdNetwork2");
	}

	/** Currently created networks, mapped by provider name */
	private final Map<String, AdNetwork> networksByCode =
			new HashMap<>(REGISTRY.size());

	/**
	 * Set only by init. The extension getters dereference it, so calling them before init throws a
	 * NullPointerException.
	 */
	private AdsConfig config;

	/**
	 *  Initializes the manager, reconfiguring and resetting the different Ad networks
	 *  in case the options were changed.
	 */
	public void init(AdsConfig config, AnalyticsManager analytics) {
		this.config = config;

		// Starts with every existing network. Each provider still in the config is removed below,
		// which leaves only the networks dropped from the config.
		Set<String> providerNamesToDestroy = new HashSet<>(networksByCode.keySet());

		AdNetwork adNetworkInstance;
		for (String providerName : config.getAllProviders()) {

			// Reuses the networks that are not changing
			providerNamesToDestroy.remove(providerName);

			adNetworkInstance = networksByCode.get(providerName);
			// A network is created once per provider name. Later inits reuse it and keep the
			// analytics manager it was created with.
			if (adNetworkInstance == null) {
				Logger.log(this, "AdNetwork auto-create: " + providerName);
				// Unknown names are skipped with a warning. No exception reaches the caller.
				String providerClass = REGISTRY.get(providerName);
				if (providerClass == null) {
					Logger.warn(this, "AdNetwork class not found on registry: " + providerName);
					continue;
				}
				try {
					// Needs a public no-arg constructor. A class that is not an AdNetwork fails
					// the cast, which the catch below handles, so the provider is skipped.
					adNetworkInstance = (AdNetwork) Class.forName(providerClass).newInstance();
					adNetworkInstance.setAnalyticsManager(analytics);
					// Stored only after a successful creation, so a failing class is retried on
					// the next init.
					networksByCode.put(providerName, adNetworkInstance);
				} catch (Exception e) {
					Logger.warn(this, "AdNetwork class couldn't be instantiated: " + providerClass, e);
					continue;
				}
			}
			// configure the ad network only if needed
			adNetworkInstance.setConfig(config);
			// Enable flags are refreshed on every init, even when the setup is unchanged.
			adNetworkInstance.enableProviders(config.getRegularProviders(), config.getCrossPromoProviders());
		}

		// destroy unused ad networks
		for (String providerName : providerNamesToDestroy) {
			// Never null here, because every name came from the map's own keys.
			networksByCode.remove(providerName).destroy();
		}
	}

	/**
	 * Order follows the config's provider list for this ad type. Providers that were not created
	 * or have no banner are skipped, and the result is a new list that may be empty.
	 */
	public List<BannerFactory> getBannerExtensions() {
		List<BannerFactory> result = new ArrayList<>();
		for (String providerName : config.getAllProviders(AdType.BANNER)) {
			AdNetwork adNetwork = networksByCode.get(providerName);
			if (adNetwork != null && adNetwork.hasBanner()) {
				result.add(adNetwork.getBannerFactory());
			}
		}
		return result;
	}

	public List<Interstitial> getInterstitialExtensions() {
		List<Interstitial> result = new ArrayList<>();
		for (String providerName : config.getAllProviders(AdType.INTERSTITIAL)) {
			AdNetwork adNetwork = networksByCode.get(providerName);
			if (adNetwork != null && adNetwork.hasInterstitial()) {
				result.add(adNetwork.getInterstitial());
			}
		}
		return result;
	}

	public List<VideoAd> getVideoExtensions() {
		List<VideoAd> result = new ArrayList<>();
		for (String providerName : config.getAllProviders(AdType.VIDEO)) {
			AdNetwork adNetwork = networksByCode.get(providerName);
			if (adNetwork != null && adNetwork.hasVideoAd()) {
				result.add(adNetwork.getVideoAd());
			}
		}
		return result;
	}
}
