/*
 * Fetches the current user's friend list with a Graph request and, if asked, each friend's photo
 * through ImageLoader, then hands the result to a FriendsLoaderCallback. load starts the request
 * on its own thread and arms a timeout; the request's callback fills profiles and queues the photo
 * requests. finish is reached from the list callback, the last photo result, an error or the
 * timeout, and it cancels the timer before calling the listener. The timer field is read and
 * replaced only under this object's lock.
 */
package com.dorrevo.loaders;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import com.dorrevo.bikerace.text.TimerUtil;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.facebook.FriendsFilter;

public class FriendsLoader extends BaseLoader
{
	/**
	 * Created once and not cleared by load, so entries from an earlier load remain.
	 */
	private Dictionary<String, FacebookUser> profiles;
	private int loadedPhotos;
	private boolean loadPhotos;
	/**
	 * Photos queued by the current load; loadedPhotos reaching this count marks the last one.
	 */
	private int pendingPhotos;
	private FriendsLoaderCallback listener;
	private FriendsFilter filter;
	private Dictionary<String, ImageRequest> photoRequests;

	Timer timeoutTimer;
	private long timeoutMillis;

	public FriendsLoader(FriendsLoaderCallback theListener)
	{
		listener = theListener;
		pendingPhotos = 0;
		loadedPhotos = 0;
		profiles = new Hashtable<String, FacebookUser>();
		photoRequests = new Hashtable<String, ImageRequest>();
	}

	/**
	 * An unknown filter or a missing access token finishes at once with hadErrors false and arms
	 * no timer.
	 */
	public void load(String userId, final boolean shouldLoadPhotos, FriendsFilter theFilter, long theTimeoutMillis)
	{
		final long timeoutFinalMillis = theTimeoutMillis;
		this.timeoutMillis = theTimeoutMillis;
		boolean needTimeoutRequest = true;

		pendingPhotos = 0;
		loadedPhotos = 0;
		filter = theFilter;
		loadPhotos = shouldLoadPhotos;

		GraphRequest graphRequest = null;
		AccessToken session = AccessToken.getCurrentAccessToken();
		if (session != null) {
			switch (filter) {
				case ALL_FRIENDS:
					graphRequest = GraphRequest.newMyFriendsRequest(session, new FriendsRequestListener());
					break;
				case FRIENDS_HAVE_APP:
					graphRequest = GraphRequest.newMyFriendsRequest(session, new FriendsRequestListener());
					break;
				default:
					needTimeoutRequest = false;
					finish(false);
					break;
			}
			Bundle params = new Bundle();
			// Page size of 10000, so one response can carry the whole list.
			params.putString("limit", "10000");
			graphRequest.setParameters(params);
			final GraphRequest finalRequest = graphRequest;
			if (finalRequest != null) {
				// executeAndWait blocks, so it runs on its own thread and load returns at once;
				// thrown exceptions are only printed, leaving the timeout to finish.
				new Thread(new Runnable() {

					@Override
					public void run()
					{
						try {
							finalRequest.executeAndWait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		} else {
			needTimeoutRequest = false;
			finish(false);
		}

		if (needTimeoutRequest) {
			synchronized (this) {
				TimerUtil.cancelAndPurge(timeoutTimer);
				// Replacing the timer means only the newest load's timeout can finish the load.
				timeoutTimer = new Timer();
				final Timer timer = timeoutTimer;
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run()
					{
						synchronized (FriendsLoader.this) {
							// A finished load or a newer timer has taken over from this one.
							if (timeoutTimer == timer) {
								timeoutTimer = null;
								finish(true);
							}
						}
					}
				}, timeoutFinalMillis);
			}
		}

	}

	/**
	 * Passes the live profiles dictionary itself, together with this loader and the filter.
	 */
	void finish(boolean hadErrors)
	{
		synchronized (this) {
			TimerUtil.cancelAndPurge(timeoutTimer);
			timeoutTimer = null;

			if (listener != null) {
				listener.onFriendsLoaded(profiles, this, filter, hadErrors);
			}
		}
	}

	@Override
	public void release()
	{
		// Later finish calls skip the listener; requests already running still complete.
		listener = null;
	}

	private class FriendsRequestListener implements GraphRequest.GraphJSONArrayCallback, BitmapLoaderCallback
	{

		@Override
		public void onCompleted(JSONArray array, GraphResponse response)
		{
			if (response != null && (response.getError() == null)) {
				try {
					for (int i = 0; i < array.length(); i++) {
						// optString returns an empty string for a missing field, so the check
						// below skips incomplete entries.
						String facebookId = array.getJSONObject(i).optString("id");
						String name = array.getJSONObject(i).optString("name");

						if (!facebookId.isEmpty() && !name.isEmpty()) {
							FacebookUser profile = new FacebookUser(facebookId, name, null);
							profiles.put(facebookId, profile);

							if (loadPhotos) {
								++pendingPhotos;
								ImageRequest photoRequest = new ImageRequest(this, facebookId, timeoutMillis);
								photoRequests.put(facebookId, photoRequest);
								ImageLoader.getInstance().enqueue(photoRequest);
							}
						}
					}

					// Without photos, or with no photo queued, the list is complete here. Otherwise
					// the last photo callback calls finish.
					if (!loadPhotos || pendingPhotos == 0) {
						finish(false);
					}

				} catch (Exception ex) {
					Log.e("TopFbUserFriendsRequest",
							"An exception occurred while retrieving the user friends:" + ex.toString());
					finish(true);
				}
			} else {
				FacebookRequestError error = response.getError();
				// Only error code 190 with subcode 460 also raises onError before the failed
				// finish.
				if (error.getErrorCode() == 190 && (error.getSubErrorCode() == 460)) {
					if (listener != null) {
						listener.onError();
					}
				}

				finish(true);
			}
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, String facebookId, ImageRequest request, boolean isSuccessful)
		{
			// Counts every photo result, successful or not; e.g. with 3 photos queued, the third
			// callback makes loadedPhotos equal pendingPhotos and finishes the load.
			++loadedPhotos;
			FacebookUser user = profiles.get(facebookId);
			user.setPhoto(bitmap);

			if (loadedPhotos == pendingPhotos) {
				finish(false);
			}
		}

		@Override
		public void onError()
		{
			if (listener != null) {
				listener.onError();
			}

		}
	}
}
