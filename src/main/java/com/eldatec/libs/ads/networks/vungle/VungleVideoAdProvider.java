/*
 * Bridges Vungle video ads, including rewarded ones, to the VideoAd interface. show stores the tag
 * and reward flag, then plays the configured video placement. The play callback turns Vungle's end
 * result into reward or finish events, plus click and close. cache loads the placement unless
 * video autocache is enabled. onActivityCreate initializes the network and stores the activity
 * that show requires.
 */
package com.eldatec.libs.ads.networks.vungle;

import android.app.Activity;
import android.util.Log;

import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdProvider;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

/**
 * Provides Video ads based on Vungle sdk.
 * <p>
 */
public class VungleVideoAdProvider extends VideoAdProvider<VungleAdNetwork> implements VideoAd
{
	private Activity activity;
	private AdConfig globalAdConfig;
	private String currentTag = "";
	/**
	 * Set only by an accepted show, and read only by the play callback to choose between a reward
	 * event and a plain finish.
	 */
	private boolean useReward = false;

	private final LoadAdCallback vungleLoadCallback = new LoadAdCallback() {
		@Override
		public void onAdLoad(String placementId)
		{
			Log.v(LOG_TAG, "vungleLoadCallback.onAdLoad");
			// The cache event carries the last show's tag, because cache does not store its tag.
			videoListener.onVideoAdCache(VungleVideoAdProvider.this, currentTag);
		}


		@Override
		public void onError(String placementId, Throwable cause)
		{
			Log.v(LOG_TAG, "vungleLoadCallback.onError: " + cause.getLocalizedMessage());
			videoListener.onVideoAdFail(VungleVideoAdProvider.this, currentTag);
		}
	};

	private final PlayAdCallback vunglePlayCallback = new PlayAdCallback() {
		@Override
		public void onAdStart(String placementId)
		{
			Log.v(LOG_TAG, "vunglePlayCallback.onAdStart");
			videoListener.onVideoAdStart(VungleVideoAdProvider.this, currentTag);
		}


		@Override
		public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked)
		{
			Log.v(LOG_TAG, "vunglePlayCallback.onAdEnd; wasSuccessFulView=" + wasSuccessfulView + ", wasCallToActionClicked=" + wasCallToActionClicked);
			// A successful rewarded view sends only the reward event. An unsuccessful view sends
			// finish with false even when a reward was requested. For example, with reward=true
			// and wasSuccessfulView=false, the listener gets onVideoAdFinish(false) and then
			// onVideoAdClose.
			if (wasSuccessfulView)
			{
				if (useReward)
				{
					videoListener.onVideoAdFinishWithReward(VungleVideoAdProvider.this, currentTag);
				}
				else
				{
					videoListener.onVideoAdFinish(VungleVideoAdProvider.this, currentTag, true);
				}
			}
			else
			{
				videoListener.onVideoAdFinish(VungleVideoAdProvider.this, currentTag, false);
			}

			// A click is reported in addition to the close.
			if (wasCallToActionClicked)
			{
				videoListener.onVideoAdClick(VungleVideoAdProvider.this, currentTag);
			}
			// The close is sent after every end, after the optional click.
			videoListener.onVideoAdClose(VungleVideoAdProvider.this, currentTag);
		}


		@Override
		public void onError(String placementId, Throwable cause)
		{
			// Play errors are logged and reported to the listener as a fail.
			Log.v(LOG_TAG, "vunglePlayCallback.onError: " + cause.getMessage());
			videoListener.onVideoAdFail(VungleVideoAdProvider.this, currentTag);
		}
	};

	// ======================================================================
	/** Instantiates ad provider */
	public VungleVideoAdProvider(VungleAdNetwork network)
	{
		super(network);
	}

	// ======================================================================
	/** @inheritDoc */
	@Override
	public void onActivityCreate(Activity activity)
	{
		// The base class handles the activity first. A null activity is then rejected before the
		// network is initialized.
		super.onActivityCreate(activity);

		if (activity == null)
		{
			throw new IllegalArgumentException("Activity cannot be null!");
		}

		adNetwork.init(activity);
		this.activity = activity;
	}

	// ======================================================================
	/** @inheritDoc */
	@Override
	public void show(String tag, String placement, boolean reward)
	{
		// If any guard fails, show returns silently with no request or no-show event, and the
		// previous tag and reward flag stay in place.
		if (activity != null && !activity.isFinishing() && Vungle.isInitialized())
		{
			useReward = reward;
			currentTag = tag;
			if (!Vungle.canPlayAd(adNetwork.getVideoPlacement()))
			{
				videoListener.onVideoAdNoShow(VungleVideoAdProvider.this, currentTag);
			}
			else
			{
				// The request is reported only when the ad can play, so a no-show is never
				// preceded by a request.
				videoListener.onVideoAdRequest(VungleVideoAdProvider.this, currentTag);
				Vungle.playAd(adNetwork.getVideoPlacement(), new AdConfig(), vunglePlayCallback);
			}
		}
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	public boolean isAvailable(String placement, boolean reward)
	{
		// Placement and reward are ignored, and availability depends only on the configured video
		// placement.
		return Vungle.isInitialized() && Vungle.canPlayAd(adNetwork.getVideoPlacement());
	}


	// ======================================================================
	/** @inheritDoc */
	@Override
	public void cache(String tag, String placement, boolean reward)
	{
		// With video autocache enabled, cache does nothing and playback depends on the SDK having
		// loaded the placement itself.
		if (!adNetwork.isVideoAutoCacheEnabled())
		{
			Vungle.loadAd(adNetwork.getVideoPlacement(), vungleLoadCallback);
		}
	}
}
