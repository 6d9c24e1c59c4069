/*
 * Deletes one app request through the Graph API on a background thread and reports the outcome at
 * most once per call to a RequestResultListener. deleteRequest starts the DELETE call and a
 * timeout timer together. Whichever of the response handler, the timer task or an exception path
 * reaches finish first decides the result. The finished flag, checked under the object's lock,
 * makes every later call do nothing.
 */
package com.dorrevo.facebook.requests;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.text.TimerUtil;
import com.dorrevo.loaders.BaseLoader;

import java.util.Timer;
import java.util.TimerTask;

class AppRequestDeleter extends BaseLoader
{
	private RequestResultListener listener = null;
	private String requestId = null;
	private long timeoutMs = 0;
	private Timer timer = null;
	/**
	 * Reset by each deleteRequest call and set by the first finish, so only one outcome reaches
	 * the listener.
	 */
	private boolean finished = false;

	public AppRequestDeleter(RequestResultListener listener, String requestId, long timeoutMs)
	{
		if(requestId == null)
		{
			throw new IllegalArgumentException("Message cannot be null!");
		}

		if(timeoutMs < 0)
		{
			throw new IllegalArgumentException("Timeout cannot be negative!");
		}

		this.listener = listener;
		this.requestId = requestId;
		this.timeoutMs = timeoutMs;
	}

	public void deleteRequest()
	{
		try
		{
			finished = false;
			final AccessToken token = AccessToken.getCurrentAccessToken();
			if(token != null)
			{
				// The Graph path is the request id itself, so id 42 gives "/42".
				final String url = "/" + this.requestId;

				final Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							new GraphRequest(token, url, new Bundle(), HttpMethod.DELETE, new DeleteResponseHandler()).executeAndWait();
						}
						catch(Exception ex)
						{
							if(BuildFlags.isDebug())
							{
								ex.printStackTrace();
							}

							finish(true, true);
						}
					}
				});

				thread.start();

				// Gives up and reports failure if the request does not finish in time
				TimerUtil.cancelAndPurge(timer);
				timer = new Timer();
				// With timeoutMs 0 the task runs almost at once, so the delete is reported as
				// failed unless the response wins the race.
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						synchronized (AppRequestDeleter.this)
						{
							thread.interrupt();
							timer = null;
							finish(true, true);
						}
					}
				}, timeoutMs);
			}
			else
			{
				finish(true, true);
			}
		}
		catch(Exception ex)
		{
			if(BuildFlags.isDebug())
			{
				ex.printStackTrace();
			}

			finish(true, true);
		}
	}

	/**
	 * Synchronized with the timeout task so the check and set of finished cannot interleave;
	 * cancelling the timer here stops a late timeout from reporting a second result.
	 */
	private synchronized void finish(boolean fail, boolean timedOut)
	{
		if(finished)
		{
			return;
		}
		finished = true;

		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		if(listener != null)
		{
			listener.onDeleted(requestId, fail);
		}
	}

	@Override
	public void release()
	{
		// With the listener nulled, a delete still in flight reaches finish but notifies no one.
		listener = null;
		
		TimerUtil.cancelAndPurge(timer);
		timer = null;
	}

	private class DeleteResponseHandler implements GraphRequest.Callback
	{
		@Override
		public void onCompleted(GraphResponse response)
		{
			// A null response does not call finish, so the outcome is left to the timeout task,
			// which reports failure.
			if(response != null)
			{
				if(response.getError() == null)
				{
					finish(false, false);
				}
				else
				{
					finish(true, true);
				}
			}
		}
	}
}
