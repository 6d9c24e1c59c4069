package com.dorrevo.loaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads one Facebook profile picture: asks the Graph for the picture's address
 * ("{id}/picture?redirect=false"), downloads and decodes it, and reports the result once to the
 * listener. A profile without a picture (the silhouette), a failed download or the timeout report
 * a null bitmap with success false; an invalid session (error 190/460) also fires onError.
 */
public class ImageRequest
{
	private final String facebookId;
	private final long timeoutMillis;
	private BitmapLoaderCallback listener;
	private boolean delivered;

	public ImageRequest(BitmapLoaderCallback listener, String facebookId, long timeoutMillis)
	{
		this.listener = listener;
		this.facebookId = facebookId;
		this.timeoutMillis = timeoutMillis;
	}

	public String getFacebookId()
	{
		return facebookId;
	}

	public synchronized BitmapLoaderCallback getListener()
	{
		return listener;
	}

	public synchronized void setListener(BitmapLoaderCallback listener)
	{
		this.listener = listener;
	}

	/**
	 * Loads on a thread of its own; the listener is called on that thread (or on the timeout's).
	 */
	public void start()
	{
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run()
			{
				load();
			}
		}, "ImageRequest-" + facebookId);
		worker.setDaemon(true);
		worker.start();
		if (timeoutMillis > 0) {
			Thread timeout = new Thread(new Runnable() {
				@Override
				public void run()
				{
					try {
						Thread.sleep(timeoutMillis);
					} catch (InterruptedException e) {
						return;
					}
					deliver(null, false);
				}
			}, "ImageRequestTimeout-" + facebookId);
			timeout.setDaemon(true);
			timeout.start();
		}
	}

	private void load()
	{
		try {
			AccessToken token = AccessToken.getCurrentAccessToken();
			Bundle params = new Bundle();
			params.putString("redirect", "false");
			params.putString("type", "normal");
			GraphResponse response = new GraphRequest(token, facebookId + "/picture", params, HttpMethod.GET, null).executeAndWait();
			FacebookRequestError error = response.getError();
			if (error != null) {
				if (error.getErrorCode() == 190 && error.getSubErrorCode() == 460) {
					BitmapLoaderCallback l = getListener();
					if (l != null) {
						l.onError();
					}
				}
				deliver(null, false);
				return;
			}
			JSONObject data = response.getJSONObject() == null ? null : response.getJSONObject().optJSONObject("data");
			String url = data == null ? null : data.optString("url", null);
			if (url == null || url.isEmpty()) {
				deliver(null, false);
				return;
			}
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout((int) Math.max(1000, timeoutMillis));
			connection.setReadTimeout((int) Math.max(1000, timeoutMillis));
			InputStream in = connection.getInputStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				deliver(bitmap, bitmap != null);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			deliver(null, false);
		}
	}

	/** Reports the first result only; later ones (e.g. the timeout after a load) are dropped. */
	private void deliver(Bitmap bitmap, boolean success)
	{
		BitmapLoaderCallback l;
		synchronized (this) {
			if (delivered) {
				return;
			}
			delivered = true;
			l = listener;
		}
		if (l != null) {
			l.onBitmapLoaded(bitmap, facebookId, this, success);
		}
	}
}
