/*
 * Sends an app request to one Graph object's apprequests edge on a background thread. It hands the
 * recipient-to-request map, or null on failure, to an AppRequestListener. sendRequest clears the
 * delivered flag, starts the POST and schedules a timeout. The response handler, the timeout task
 * and the exception paths all go through deliverResult, whose lock and flag let only the first of
 * them report. release detaches the listener and stops the timer.
 */
package com.dorrevo.facebook.requests;

import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.loaders.BaseLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

class AppRequestSender extends BaseLoader
{
	private AppRequestListener listener;
	private String message;
	private String data;
	private String objectId;
	private long timeoutMs;
	private Timer timer;
	/**
	 * Guarded by the object lock; cleared at the start of each send and set by the first
	 * deliverResult call.
	 */
	private boolean delivered;

	/**
	 * data may be null.
	 */
	public AppRequestSender(AppRequestListener listener, String objectId, String message, String data, long timeoutMs)
	{
		this.listener = listener;
		this.objectId = objectId;
		this.message = message;
		this.data = data;
		this.timeoutMs = timeoutMs;
	}

	public void sendRequest()
	{
		synchronized (this)
		{
			delivered = false;
		}

		try
		{
			final AccessToken token = AccessToken.getCurrentAccessToken();
			if(token != null)
			{
				// Unlike the delete path there is no leading slash, so objectId 555 gives
				// "555/apprequests".
				final String url = this.objectId + "/apprequests";
				final Bundle params = new Bundle();
				params.putString("access_key", token.getToken());
				params.putString("message", message);

				// data is optional, so the parameter is left out entirely rather than sent empty.
				if(data != null)
				{
					params.putString("data", data);
				}

				final Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							new GraphRequest(token, url, params, HttpMethod.POST, new ResponseHandler()).executeAndWait();
						}
						catch(Exception ex)
						{
							if(BuildFlags.isDebug())
							{
								ex.printStackTrace();
							}

							deliverResult(null);
						}
					}
				});

				thread.start();

				// Gives up and reports no result if the request does not finish in time
				timer = new Timer();
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						synchronized (AppRequestSender.this)
						{
							thread.interrupt();
							timer = null;
							deliverResult(null);
						}
					}
				}, timeoutMs);
			}
			else
			{
				deliverResult(null);
			}
		}
		catch(Exception ex)
		{
			if(BuildFlags.isDebug())
			{
				ex.printStackTrace();
			}

			deliverResult(null);
		}
	}

	/**
	 * A null map means the send failed, timed out or had no access token, and the listener cannot
	 * tell these cases apart.
	 */
	private synchronized void deliverResult(Map<String, String> requests)
	{
		if(delivered)
		{
			return;
		}

		delivered = true;

		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}

		if(listener != null)
		{
			listener.onRequestsSent(requests);
		}
	}

	@Override
	public void release()
	{
		listener = null;
		
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	private class ResponseHandler implements GraphRequest.Callback
	{
		@Override
		public void onCompleted(GraphResponse response)
		{
			// A null response delivers nothing here, so the timeout task later reports null.
			if(response != null)
			{
				if(response.getError() == null)
				{
					HashMap<String, String> results = new HashMap<String, String>();

					try
					{
						JSONObject data = response.getJSONObject();
						String requestID = data.getString("request");
						JSONArray target = data.getJSONArray("to");
						// Each recipient maps to the request id joined with its own id: request
						// "900" sent to ["11","22"] yields {11="900_11", 22="900_22"}.
						for (int i = 0; i < target.length(); i++)
						{
							String id = target.getString(i);
							results.put(id, String.format("%s_%s", requestID, id));
						}
					}
					catch(Exception e)
					{
						Log.d(AppRequestSender.class.getSimpleName(), "An error ocurred while parsing the JSON string: " + e);
					}
					finally
					{
						// Whatever was parsed before a failure is still delivered
						deliverResult(results);
					}
				}
				else
				{
					deliverResult(null);
				}
			}
		}
	}
}
