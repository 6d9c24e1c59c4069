/*
 * Loads one user's id and name through a Graph request, and optionally a photo through
 * ImageLoader, and reports a FacebookUser to a weakly held listener. start arms a timeout, runs
 * the info request on the calling thread and then queues the photo; each callback clears its
 * pending flag, and the last one to finish builds the result. The delivered flag lets only the
 * first of these paths, the timeout or a failure reach the listener per start. Failed info for the
 * id "me" is retried once.
 */
package com.dorrevo.loaders;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import com.dorrevo.bikerace.text.TimerUtil;
import com.dorrevo.facebook.FacebookUser;

public class UserInfoLoader extends BaseLoader implements BitmapLoaderCallback
{
	private WeakReference<UserInfoCallback> listenerRef;
	private String userName;
	private String userId;
	/**
	 * Starts as the placeholder; the timeout path delivers it if only the photo is late.
	 */
	private Bitmap photo;
	private String facebookId;
	private boolean infoPending;
	private boolean photoPending;
	private int retryCount = 0;
	private boolean fetchPhoto;
	private Timer timeoutTimer;
	private Timer retryTimer;
	private long timeoutMillis;
	private boolean isMe;
	private final int maxRetries = 2;
	/**
	 * Reset by start and set by the first delivery; later deliveries return early.
	 */
	private boolean delivered;


	public UserInfoLoader(WeakReference<UserInfoCallback> listener, String fbId, boolean loadPhoto,
			Bitmap placeholderPhoto, long theTimeoutMillis)
	{
		this.listenerRef = listener;
		this.photo = placeholderPhoto;
		this.facebookId = fbId;
		this.timeoutMillis = theTimeoutMillis;
		this.fetchPhoto = loadPhoto;
	}

	public String getFacebookId()
	{
		return facebookId;
	}

	public WeakReference<UserInfoCallback> getListener()
	{
		return listenerRef;
	}

	public void setListener(WeakReference<UserInfoCallback> newListener)
	{
		this.listenerRef = newListener;
	}

	public void start()
	{
		delivered = false;
		if (facebookId != null) {
			TimerUtil.cancelAndPurge(timeoutTimer);
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					synchronized (UserInfoLoader.this) {
						// Timeout: with info missing the result is null and cancelled; with only
						// the photo missing, the user goes out with the current photo.
						if (infoPending) {
							deliverResult(null, isMe, true);
						} else {
							deliver();

						}
					}
				}
			}, timeoutMillis);

			photoPending = fetchPhoto;
			infoPending = true;

			if (facebookId.equals("me")) {
				isMe = true;
			} else {
				isMe = false;
			}

			if (isMe) {
				// me starts at 1 and retries while below maxRetries 2; e.g. the first failure
				// retries after 1000 ms and sets 2, so the second failure delivers null.
				retryCount = 1;
			}

			// executeAndWait blocks this thread until the info request returns, so the photo is
			// queued afterwards.
			fetchUserInfo(facebookId);

			if (fetchPhoto) {
				ImageRequest fbiRequest = new ImageRequest(this, facebookId, timeoutMillis);
				ImageLoader.getInstance().enqueue(fbiRequest);
			}
		} else {
			deliverResult(null, false, false);
		}
	}

	private void deliver()
	{
		FacebookUser user = new FacebookUser(userId, userName, photo);
		deliverResult(user, isMe, false);
	}

	/**
	 * The isMe parameter shadows the field; the timeout is cancelled after the listener call.
	 */
	private void deliverResult(FacebookUser profile, boolean isMe, boolean isCancelled)
	{
		synchronized (this) {
			if (delivered) {
				return;
			}
			delivered = true;
			if (listenerRef != null) {
				UserInfoCallback listener = listenerRef.get();
				if (listener != null) {
					listener.onUserInfo(profile, this, isMe, isCancelled);
				}
			}

			TimerUtil.cancelAndPurge(timeoutTimer);
			timeoutTimer = null;
		}
	}

	private void fetchUserInfo(String fbId)
	{
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name");
		AccessToken session = AccessToken.getCurrentAccessToken();
		GraphRequest request = new GraphRequest(session, fbId, parameters, HttpMethod.GET, new UserInfoRequestListener());
		request.executeAndWait();
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, String facebookId, ImageRequest request,
			boolean isSuccessful)
	{
		// Stored whether or not the load succeeded.
		this.photo = bitmap;

		synchronized (this) {
			photoPending = false;
			if (!infoPending) {
				this.deliver();
			}
		}
	}

	@Override
	public void onError()
	{
		if (listenerRef != null) {
			UserInfoCallback listener = listenerRef.get();
			if (listener != null) {
				listener.onError();
			}
		}
	}

	@Override
	public void release()
	{
		// Without a listener, later deliveries reach nobody; both timers are cancelled.
		listenerRef = null;
		TimerUtil.cancelAndPurge(timeoutTimer);
		TimerUtil.cancelAndPurge(retryTimer);
	}

	public class UserInfoRequestListener implements GraphRequest.Callback
	{

		@Override
		public void onCompleted(GraphResponse response)
		{
			if (response != null && (response.getError() == null)) {
				try {
					JSONObject jsonResult = response.getJSONObject();
					// getString throws on a missing field, sending the flow to the error path
					// below.
					userId = jsonResult.getString("id");
					userName = jsonResult.getString("name");

					synchronized (UserInfoLoader.this) {
						infoPending = false;
						if (!photoPending) {
							deliver();
						}
					}
				} catch (Exception ex) {
					Log.e("UserInfoRequestListener",
							"An exception occured while retrieving the user information: " + ex.toString());

					try {
						JSONObject error = response.getJSONObject().getJSONObject("error");
						String errorCode = error.getString("code");
						String errorSubcode = error.getString("error_subcode");

						// Only code 190 with subcode 460 raises onError; reading them may itself
						// fail, which is just logged.
						if ("190".equals(errorCode) && ("460".equals(errorSubcode)) && listenerRef != null) {
							UserInfoCallback listener = listenerRef.get();
							if (listener != null) {
								listener.onError();
							}
						}

					} catch (Exception innerException) {
						Log.v("UserInfoRequestListener", "The exception is not an authentication exception");
					}

					// Only the current user's own info is retried
					boolean shouldRetry = isMe && (retryCount < maxRetries);
					if (shouldRetry) {
						TimerUtil.cancelAndPurge(retryTimer);
						retryTimer = new Timer();
						TimerTask retryTask = new TimerTask() {

							@Override
							public void run()
							{
								// Runs on the retry timer thread; the response goes to a new
								// listener of this class.
								fetchUserInfo(facebookId);
							}
						};

						retryTimer.schedule(retryTask, 1000L);
						++retryCount;
					} else {
						deliverResult(null, isMe, false);
					}
				}
			} else {
				// Response errors are not retried and deliver a null profile that is not marked
				// cancelled.
				deliverResult(null, isMe, false);
			}
		}

	}

}
