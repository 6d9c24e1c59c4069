/*
 * Tracks whether the internet can actually be reached, not just whether a network is up.
 * checkReachability clears the shared reachable flag. If a network is connected or connecting, it
 * then starts a background probe that sets the flag from an HTTP check. isReachable only reads the
 * flag, which stays false until a probe succeeds.
 */
package com.dorrevo.bikerace.text;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.eldatec.libs.core.ServerSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectivityChecker {

	private static boolean reachable = false;

	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();

		return network != null && network.isConnectedOrConnecting();
	}
	
	public static boolean isReachable() {
		return reachable;
	}

	public static void checkReachability(Context context) {
		reachable = false;
		if(!isConnected(context))
			return;

		new ConnectivityProbeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class ConnectivityProbeTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			HttpURLConnection conn = null;

			try {
				URL url = new URL(ServerSettings.get("connectivity", "http://clients3.google.com/generate_204"));
				conn = (HttpURLConnection) url.openConnection();

				conn.setRequestProperty("User-Agent", "Android");
				conn.setRequestProperty("Connection", "close");
				// Connect and read are each capped at 1500 ms, so a failed probe gives up quickly.
				conn.setConnectTimeout(1500);
				conn.setReadTimeout(1500);
				conn.connect();

				// Success requires HTTP 204 with an empty body. Any other status or body length
				// counts as unreachable.
				reachable = conn.getResponseCode() == 204 && conn.getContentLength() == 0;
			} catch (IOException e) {
				// assume we're not connected
				reachable = false;
			} finally {
				if (conn != null)
					conn.disconnect();
			}

			return null;
		}
	}
}
