/*
 * Adapts the static TFGAdNet SDK to the VideoAd interface. show records the caller's tag and
 * reward flag, then plays only if the SDK reports ready. The SDK callbacks arrive through the
 * listener that TFGAdNetAdNetwork registers at initialization, and they turn into videoListener
 * events carrying the stored tag. onActivityCreate initializes the network and keeps the activity
 * that show passes to the SDK. cache does nothing, and availability is simply TFGAdNet.isReady().
 */
package com.eldatec.libs.ads.networks.tfgadnet;

import android.app.Activity;
import android.util.Log;

import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdProvider;
import com.eldatec.libs.adspot.ITFGAdNetListener;
import com.eldatec.libs.adspot.TFGAdNet;

/**
 * Provides Video Ads based on TFGAdNet sdk.
 * <p>
 */
public class TFGAdNetVideoAdsProvider extends VideoAdProvider<TFGAdNetAdNetwork> implements VideoAd
{
	private Activity _currentActivity;
	/**
	 * Tag of the latest show call, initially null. Every callback reports this tag instead of the
	 * placementId it receives, so a new show before the previous ad finishes relabels the pending
	 * events.
	 */
	private String _currentTag;
	private boolean _useReward;
	private ITFGAdNetListener _tfgAdNetListener = new ITFGAdNetListener(){

		public void onTFGAdNetReady(String placementId)
		{
			Log.v(LOG_TAG, "tfgAdNetListener.onTFGAdNetReady");
			// Readiness is reported as a cache event. Before any show it carries a null tag.
			videoListener.onVideoAdCache(TFGAdNetVideoAdsProvider.this, _currentTag);
		}


		public void onTFGAdNetStart(String placementId)
		{
			Log.v(LOG_TAG, "tfgAdNetListener.onTFGAdNetStart");
			videoListener.onVideoAdStart(TFGAdNetVideoAdsProvider.this, _currentTag);
		}

		public void onTFGAdNetFinish(String placementId, TFGAdNet.FinishState state)
		{
			Log.v(LOG_TAG, "tfgAdNetListener.onTFGAdNetFinish");

			// Any finish state other than COMPLETED counts as failure. For example, with a reward
			// requested, COMPLETED gives a reward event and any other state gives onVideoAdFail.
			// Without a reward, the result goes out as the finish flag.
			boolean success = state==TFGAdNet.FinishState.COMPLETED;
			if (_useReward)
			{
				if (success)
				{
					videoListener.onVideoAdFinishWithReward(TFGAdNetVideoAdsProvider.this, _currentTag);
				}
				else
				{
					videoListener.onVideoAdFail(TFGAdNetVideoAdsProvider.this, _currentTag);
				}
			}
			else
			{
				videoListener.onVideoAdFinish(TFGAdNetVideoAdsProvider.this, _currentTag, success);
			}
		}

		// Errors are reported like an unsuccessful finish.
		public void onTFGAdNetError(TFGAdNet.TFGAdNetError error, String placementId)
		{
			Log.v(LOG_TAG, "tfgAdNetListener.onTFGAdNetError");
			// Same mapping as an unsuccessful finish: fail when a reward was requested, otherwise
			// finish with false.
			if (_useReward)
			{
				videoListener.onVideoAdFail(TFGAdNetVideoAdsProvider.this, _currentTag);
			}
			else
			{
				videoListener.onVideoAdFinish(TFGAdNetVideoAdsProvider.this, _currentTag, false);
			}
		}
	};

	/*package*/ ITFGAdNetListener getTFGAdNetListener()
	{
		return _tfgAdNetListener;
	}

	public TFGAdNetVideoAdsProvider(TFGAdNetAdNetwork network)
	{
		super(network);
	}


	@Override
	public void show(String tag, String placement, boolean useReward)
	{
		// The tag and reward flag are stored before anything else, so the SDK callbacks fired
		// during playback see the values of this request.
		_currentTag = tag;
		_useReward = useReward;

		// A request event is sent before the readiness check, so a request is followed either by
		// playback events or by a no-show event.
		videoListener.onVideoAdRequest(this, tag);

		if (TFGAdNet.isReady())
		{
			Log.v(LOG_TAG, "Showing video");
			TFGAdNet.show(_currentActivity);
		}
		else
		{
			Log.v(LOG_TAG, "Not showing video");
			videoListener.onVideoAdNoShow(this, tag);
		}
	}

	@Override
	public boolean isAvailable(String placement, boolean useReward)
	{
		// The placement and reward arguments are ignored. Availability is global readiness only.
		return TFGAdNet.isReady();
	}

	@Override
	public void cache(String tag, String placement, boolean useReward)
	{
	}

	@Override
	public void onActivityCreate(Activity activity)
	{
		// The network is initialized before the activity is stored. show passes this stored
		// activity to TFGAdNet.show.
		adNetwork.init(activity);
		_currentActivity = activity;
	}
}
