/*
 * Sets up the Vungle SDK as a network with a video provider and an interstitial provider, both
 * built in the constructor. Configuration is a string map holding the app id, a placement id for
 * each ad type and optional autocache flags. shouldApply rejects a map that has neither placement
 * key. The providers read the placements and autocache flags through the getters here.
 * initInternal starts the SDK with the app id and the application context, and only logs the
 * outcome.
 */
package com.eldatec.libs.ads.networks.vungle;

import android.app.Activity;
import android.util.Log;

import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.core.Logger;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;

import java.util.HashMap;
import java.util.Map;

/**
 * Vungle ads
 * <p>
 */
public class VungleAdNetwork extends AdNetwork
{
	private static final String FIELD_APP_ID = "appId";
	private static final String INTERSTITIAL_PLACEMENT = "interstitialPlacement";
	private static final String VIDEO_PLACEMENT = "videoPlacement";
	/**
	 * Optional flag keys. The appId constructor never sets them, so they read false unless a
	 * config map supplies them.
	 */
	private static final String INTERSTITIAL_AUTOCACHE_ENABLED = "interstitialAutoCacheEnabled";
	private static final String VIDEO_AUTOCACHE_ENABLED = "videoAutoCacheEnabled";


	// ======================================================================
	/**
	 * Instantiates an AdNetwork
	 */
	public VungleAdNetwork()
	{
		videoAd = new VungleVideoAdProvider(this);
		interstitial = new VungleInterstitialAdProvider(this);
	}


	// ======================================================================
	/**
	 * Instantiates an AdNetwork and applies a configuration
	 */
	public VungleAdNetwork(String appId, String interstitialPlacement, String videoPlacement)
	{
		this();
		// The map gets the app id and both placements. Either placement may be null, and
		// shouldApply only checks for the keys, not their values.
		Map<String, String> config = new HashMap<String, String>(2);
		config.put(FIELD_APP_ID, appId);
		config.put(INTERSTITIAL_PLACEMENT, interstitialPlacement);
		config.put(VIDEO_PLACEMENT, videoPlacement);
		// With no autocache keys in this config, both flags read false, so the providers call
		// Vungle.loadAd themselves on fetch and cache.
		setConfig(config);
	}


	// ======================================================================
	/**
	 * @return the video placement used for the ad network
	 */
	public String getVideoPlacement()
	{
		return config.get(VIDEO_PLACEMENT);
	}


	// ======================================================================
	/**
	 * @return the interstitial placement used for the ad network
	 */
	public String getInterstitialPlacement()
	{
		return config.get(INTERSTITIAL_PLACEMENT);
	}


	// ======================================================================
	/**
	 * @return True if video autocache is enabled. When true we assume that Vungle itself caches ads
	 */
	public boolean isVideoAutoCacheEnabled()
	{
		// Boolean.valueOf yields true only for "true" in any letter case. For example, "TRUE"
		// gives true, while "yes" or a missing key (null) gives false.
		return Boolean.valueOf(config.get(VIDEO_AUTOCACHE_ENABLED));
	}
	// ======================================================================
	/**
	 * @return True if interstitial autocache is enabled. When true we assume that Vungle itself caches ads
	 */
	public boolean isInterstitialAutoCacheEnabled()
	{
		return Boolean.valueOf(config.get(INTERSTITIAL_AUTOCACHE_ENABLED));
	}


	// ======================================================================
	@Override
	public String getProviderName()
	{
		return "vungle";
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	public String getAnalyticsAcronym()
	{
		return "vu";
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	protected boolean shouldApply(Map<String, String> config)
	{
		// The base validation runs first, and the placement check applies only if it passes. For
		// example, a map with only appId fails and logs the warning.
		boolean result = super.shouldApply(config);
		if (result)
		{
			// Validation:
			result = config.containsKey(INTERSTITIAL_PLACEMENT) ||
					config.containsKey(VIDEO_PLACEMENT);   // At least one of them

			if (!result)
			{
				Logger.warn(this, "Can't apply config: missing interstitial or video placement keys");
			}
		}
		return result;
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	protected void initInternal(Activity activity)
	{
		// The application context is passed instead of the activity, so the SDK does not hold on
		// to the activity.
		Vungle.init(config.get(FIELD_APP_ID), activity.getApplicationContext(), new InitCallback() {
			@Override
			public void onSuccess()
			{
				// The `this` here is the anonymous InitCallback, not the network, which matters
				// for the logger's source.
				Logger.log(this, "Vungle succesfully initialized");
			}


			@Override
			public void onError(Throwable cause)
			{
				// Failure is logged without the cause and with no retry. Later show calls then see
				// Vungle.isInitialized() as false and do nothing.
				Log.e("VungleAdNetwork", "Vungle failed to initialize");
			}


			// Autocache notices are ignored. The providers learn availability by polling
			// Vungle.canPlayAd.
			@Override
			public void onAutoCacheAdAvailable(String placementReferenceId)
			{ }
		});
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	public void destroy()
	{
		// Only delegates to the base class, and there is no Vungle-specific cleanup.
		super.destroy();
	}
}
