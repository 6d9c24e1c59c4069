/*
 * Provides an app-wide clock that switches from the device clock to NTP-corrected time once a
 * background lookup succeeds, unless a shared preference disables it. refresh rotates through the
 * servers and retries until a client is stored.
 */
package com.dorrevo.clock;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.dorrevo.bikerace.text.ConnectivityChecker;
import com.eldatec.libs.core.ServerSettings;

import java.util.Date;

public class NtpTime {
	
	/**
	 * Each host can be overridden by a server setting, with the public pool hosts as defaults.
	 */
	private static final String [] ntpServers = { ServerSettings.get("ntp0", "0.pool.ntp.org"), ServerSettings.get("ntp1", "1.pool.ntp.org"), ServerSettings.get("ntp2", "2.pool.ntp.org"), ServerSettings.get("ntp3", "3.pool.ntp.org")};
	private static int serverIndex = 0;
	private static NtpClient ntpClient = null;
	private static boolean enabled = true;
	private static Context context;
	public static void refresh(Context context) {
		NtpTime.context = context;
		enabled = context.getSharedPreferences("com.tofreegames.bikerace.NTPTime", Context.MODE_PRIVATE).getBoolean("ISEnabled", true);
		if(ntpClient == null) {
			// The index advances before use, so the first request goes to the second host,
			// wrapping after the last.
			serverIndex++;
			if(serverIndex >= ntpServers.length)
				serverIndex = 0;
			
			AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					NtpClient newClient = new NtpClient();
					if(newClient.requestTime(params[0], 1000)) {
						synchronized (NtpTime.class) { 
							// A lookup finishing after another already stored a client is
							// discarded.
							if(ntpClient == null)
								ntpClient = newClient;
						}
						
					}else{
						//Tries again
						Handler mainHandler = new Handler(context.getMainLooper());
						Runnable myRunnable = new Runnable() {
						    @Override
							public void run() {
								NtpTime.refresh(context);
							} 
						};
						// Retries after 5 seconds when connected, otherwise after 60.
						mainHandler.postDelayed(myRunnable, ConnectivityChecker.isConnected(context)? 5000: 60000);
					}
					return null;
				}
			};
			task.execute(ntpServers[serverIndex]);
		}
	}
	public static Date currentTime() {
		synchronized (NtpTime.class) {
			Date date;
			if(ntpClient != null && enabled) {
				// Example: a stored time of 1605, a response at elapsed 1100 and elapsed 1600 now
				// give 2105.
				date = new Date(ntpClient.getNtpTime() + SystemClock.elapsedRealtime() - ntpClient.getResponseElapsed());
			}else{
				date = new Date();
			}
			return date;
		}
	}
}
