/*
 * Bridges Vungle interstitials to the Interstitial interface. fetch loads the network's
 * interstitial placement unless autocache is enabled, and show plays it when the SDK can. A load
 * callback and a play callback turn SDK events into interstitialListener calls. Every event
 * carries currentTag, the tag of the latest accepted show, which fetch does not change. The
 * placement arguments are ignored in favour of the configured placement. onActivityCreate must run
 * first: it initializes the network and supplies the activity that show checks.
 */
package com.eldatec.libs.ads.networks.vungle;

import android.app.Activity;
import android.util.Log;

import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialProvider;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

/**
 * Provides Interstitial Ads based on Vungle sdk.
 * <p>
 */
public class VungleInterstitialAdProvider extends InterstitialProvider<VungleAdNetwork> implements Interstitial
{
	private Activity activity;
	/**
	 * Starts non-null, so load callbacks fired before any show report an empty tag rather than
	 * null.
	 */
	private String currentTag = "";

	private final PlayAdCallback vunglePlayCallback = new PlayAdCallback() {
		@Override
		public void onAdStart(String placementId)
		{
			Log.v(LOG_TAG, "vunglePlayCallback.onAdStart");
			interstitialListener.onInterstitialView(VungleInterstitialAdProvider.this, currentTag);
		}


		@Override
		public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked)
		{
			Log.v(LOG_TAG, "vunglePlayCallback.onAdEnd; wasSuccessFulView=" + wasSuccessfulView + ", wasCallToActionClicked=" + wasCallToActionClicked);
			// A call-to-action click is reported before the close. The close is sent on every end,
			// whether or not the view succeeded.
			if (wasCallToActionClicked)
			{
				interstitialListener.onInterstitialClick(VungleInterstitialAdProvider.this, currentTag);
			}
			interstitialListener.onInterstitialClose(VungleInterstitialAdProvider.this, currentTag);
		}


		@Override
		public void onError(String placementId, Throwable cause)
		{
			// Play errors are logged and reported to the listener as a fail.
			Log.v(LOG_TAG, "vunglePlayCallback.onError: " + cause.getMessage());
			interstitialListener.onInterstitialFail(VungleInterstitialAdProvider.this, currentTag);
		}
	};

	private final LoadAdCallback vungleLoadCallback = new LoadAdCallback() {
		@Override
		public void onAdLoad(String placementId)
		{
			Log.v(LOG_TAG, "vungleLoadCallback.onAdLoad");
			// The cache event is labelled with the last show's tag, because fetch does not store
			// its own tag.
			interstitialListener.onInterstitialCache(VungleInterstitialAdProvider.this, currentTag);
		}


		@Override
		public void onError(String placementId, Throwable cause)
		{
			Log.v(LOG_TAG, "vungleLoadCallback.onError: " + cause.getLocalizedMessage());
			// A load failure and a play failure reach the listener as the same fail event.
			interstitialListener.onInterstitialFail(VungleInterstitialAdProvider.this, currentTag);
		}
	};


	// ======================================================================
	public VungleInterstitialAdProvider(VungleAdNetwork network)
	{
		super(network);
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	public void show(String tag, String placement)
	{
		// If there is no activity, the activity is finishing, or the SDK is not initialized, show
		// returns without any listener event and leaves currentTag unchanged.
		if (activity != null && !activity.isFinishing() && Vungle.isInitialized())
		{
			currentTag = tag;
			if (!Vungle.canPlayAd(adNetwork.getInterstitialPlacement()))
			{
				// A no-show is sent without a preceding request. The request event is sent only
				// when playback is actually attempted.
				interstitialListener.onInterstitialNoShow(VungleInterstitialAdProvider.this, currentTag);
			}
			else
			{
				interstitialListener.onInterstitialRequest(VungleInterstitialAdProvider.this, currentTag);
				// A fresh default AdConfig is used for each play.
				Vungle.playAd(adNetwork.getInterstitialPlacement(), new AdConfig(), vunglePlayCallback);
			}
		}
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	public void fetch(String tag, String placement)
	{
		// When autocache is enabled, fetch does nothing and relies on the SDK having loaded the
		// placement itself.
		if (!adNetwork.isInterstitialAutoCacheEnabled())
		{
			Vungle.loadAd(adNetwork.getInterstitialPlacement(), vungleLoadCallback);
		}
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	public boolean isAvailable(String placement)
	{
		// Initialization is checked first, so canPlayAd is never queried before the SDK is
		// initialized.
		return Vungle.isInitialized() && Vungle.canPlayAd(adNetwork.getInterstitialPlacement());
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	public void onActivityCreate(Activity activity)
	{
		// Null is rejected before adNetwork.init, so a bad call leaves both the network and the
		// stored activity untouched.
		if (activity == null)
		{
			throw new IllegalArgumentException("Activity cannot be null!");
		}

		adNetwork.init(activity);

		// Stored after init. show refuses to play until this is set.
		this.activity = activity;
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	public void onActivityStart()
	{ }


	// ======================================================================
	/** @inheritDoc */
	@Override
	public void onActivityResume()
	{ }


	// ======================================================================
	/** @inheritDoc */
	@Override
	public void onActivityPause()
	{ }


	// ======================================================================
	/** @inheritDoc */
	@Override
	public void onActivityStop()
	{ }


	// ======================================================================
	/** @inheritDoc */
	@Override
	public void onActivityDestroy()
	{ }


	// ======================================================================
	/** @inheritDoc */
	@Override
	public boolean onActivityBackPressed()
	{
		// Back presses are never consumed by this provider.
		return false;
	}
}
