/*
 * Wires the TFGAdNet SDK into the ad framework as a network that offers only a video provider and
 * reports cross-promotion support. The no-argument constructor creates the
 * TFGAdNetVideoAdsProvider. The appId constructor also stores a one-entry config. When
 * initInternal runs, it takes that provider's SDK listener and passes it to TFGAdNet.initialize
 * with the configured app id, so SDK events reach that provider.
 */
package com.eldatec.libs.ads.networks.tfgadnet;

import android.app.Activity;

import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.adspot.ITFGAdNetListener;
import com.eldatec.libs.adspot.TFGAdNet;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds TFGAdNet support
 */
public class TFGAdNetAdNetwork extends AdNetwork
{
	/**
	 * One value serves as the provider name, the analytics acronym and the cross-promo analytics
	 * acronym, so changing it renames all three.
	 */
	private static final String PROVIDER_NAME = "tfgadnet";

	private static final String FIELD_APP_ID = "appId";


	// ======================================================================
	/**
	 * Instantiates an AdNetwork
	 */
	public TFGAdNetAdNetwork()
	{
		// initInternal casts videoAd to TFGAdNetVideoAdsProvider, so replacing this assignment
		// with another provider type would make initialization throw ClassCastException.
		videoAd = new TFGAdNetVideoAdsProvider(this);
	}

	// ======================================================================
	/**
	 * Instantiates an AdNetwork and applies a configuration
	 */
	public TFGAdNetAdNetwork(String appId)
	{
		this();
		Map<String, String> config = new HashMap<String, String>(1);
		config.put(FIELD_APP_ID, appId);
		setConfig(config);
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	public boolean isCrossPromoSupported()
	{
		return true;
	}


	// ======================================================================
	@Override
	public String getProviderName()
	{
		return PROVIDER_NAME;
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	public String getAnalyticsAcronym()
	{
		return PROVIDER_NAME;
	}



	// ======================================================================
	@Override
	public String getCrossPromoAnalyticsAcronym()
	{
		return PROVIDER_NAME;
	}



	// ======================================================================
	/** @inheritDoc */
	@Override
	protected void initInternal(Activity activity)
	{
		// The listener must come from the provider instance held in videoAd, because that
		// provider's callbacks read the tag and reward flag that its show stores.
		ITFGAdNetListener l = ((TFGAdNetVideoAdsProvider)videoAd).getTFGAdNetListener();
		Logger.warn(this, "Initializing TFGAdNet");
		// The SDK is initialized with the activity passed in and the app id from the config map,
		// so the appId key must be present before init runs.
		TFGAdNet.initialize(activity, config.get(FIELD_APP_ID), l);
	}
}
