/*
 * Fetches a URL once in an AsyncTask and hands two query-parameter values from the response to a
 * callback. start runs the FetchTask made in the constructor, whose doInBackground calls
 * fetchResponse. fetchResponse reads the first line of an HTTP 200 body and parses it as a URL
 * with a query string. onPostExecute then passes the resulting QueryResponse to the callback.
 * AsyncTask allows one execution, so a second start on the same instance throws.
 */
package com.dorrevo.bikerace.multiplayer;

import android.os.AsyncTask;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.BuildFlags;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteQueryFetcher {
	private final FetchTask fetchTask;
	
	public interface ResponseCallback {
		public void onResponse(QueryResponse response);
	}

	public RemoteQueryFetcher(String url, ResponseCallback callback) {
		fetchTask = new FetchTask(url, callback);
	}

	public void start() {
		if (fetchTask != null) {
			fetchTask.execute();
		}
	}

	private QueryResponse fetchResponse(String url) {
		HttpURLConnection urlConnection = null;
		// The response object is returned even when the status is not 200 or an IOException
		// occurs, and in those cases both values stay null.
		QueryResponse response = new QueryResponse();
        try {
            URL targetURL = new URL(url);
            urlConnection = (HttpURLConnection) targetURL.openConnection();
            urlConnection.setConnectTimeout(5000); // 5 second timeout for request
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = urlConnection.getInputStream();
				InputStreamReader isw = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(isw);
				// Only the first line is used; it must hold a '?' followed by at least two
				// name=value parameters for parsing to succeed.
				String responseUrl = br.readLine();
				response.parseQuery(responseUrl);
	        }	        
        } catch (IOException e) {
        	AnalyticsTracker.getInstance().logError(e);
        } finally {
            if (urlConnection != null) {
            	urlConnection.disconnect();
            }
        }
		
		return response;
	}
	
	public class QueryResponse {
		public String firstValue;
		public String secondValue;
		
		/**
		 * Splits on '?', then '&', then '=', so "x?a=1&b=2" sets firstValue to "1" and secondValue
		 * to "2". Any missing part throws, which resets both values to null and returns false.
		 */
		public boolean parseQuery(String query) {
			boolean success = false; 
			try {
				String queryPart = query.split("\\?")[1];
				String[] params = queryPart.split("&");
				firstValue = params[0].split("=")[1];
				secondValue = params[1].split("=")[1];
				success = true;
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logError(e);
				firstValue = null;
				secondValue = null;
			}
			
			return success;
		}
	}

	private class FetchTask extends AsyncTask<Void, Void, QueryResponse> {
		String url;
		ResponseCallback callback;

		public FetchTask(String url, ResponseCallback callback) {
			this.url = url;
			this.callback = callback;
		}

		@Override
		protected QueryResponse doInBackground(Void... params) {
			QueryResponse info = null;
			try {
				info = fetchResponse(url);
			} catch (Exception e) {
				if (BuildFlags.isDebug())
					e.printStackTrace();
			}
			return info;
		}

		@Override
		protected void onPostExecute(QueryResponse result) {
			deliverResult(result);
		}
		
		protected void deliverResult(QueryResponse result) {
			if (callback != null) {
				callback.onResponse(result);
			}
		}
	}
}
