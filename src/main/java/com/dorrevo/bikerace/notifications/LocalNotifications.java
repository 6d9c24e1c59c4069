/*
 * Static front end to a third-party notification library. init configures the library once per
 * process on a background thread: it resolves a user id, creates the default channel on Android O
 * and later, and passes analytics, remote config and defaults. The schedule and cancel methods
 * turn int ids into string codes, so a schedule and its cancel must use the same int. Library
 * exceptions are caught and ignored.
 */
package com.dorrevo.bikerace.notifications;

import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.eldatec.libs.notifications.NotificationConfig;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.NotificationManager;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.xinggang.motofree.R;

import java.util.Map;

public class LocalNotifications
{
	/**
	 * Set before the setup thread runs, so a second init call returns even while the first setup
	 * is still in progress.
	 */
	private static boolean initialized = false;
	
	public static void scheduleNotification(int id, String text, long delay)
	{
		scheduleNotificationWithData(id, text, delay, null);
	}

	/**
	 * The id is used as a string code; calling cancelNotification with the same id removes this
	 * schedule.
	 */
	public static void scheduleNotificationWithData(int id, String text, long delay, Map<String, Object> data)
	{
		Log.d("LOCAL-NOTIFICATION", "Scheduling with code: "
				+ id + ",\t msg: " + text);

		// The delay is in milliseconds counted from now.
		NotificationInfo schedule = new NotificationInfo().withCode(
			Integer.toString(id)).withText(text).withDelayInMillis(delay);

		try
		{
			NotificationManager.getInstance().notify(schedule);
		}
		catch (Exception e)
		{ }
	}

	public static void cancelNotification(int id)
	{
		try
		{
			NotificationManager.getInstance().clearSchedules(
				Integer.toString(id));
		}
		catch (Exception e)
		{}
	}

	/**
	 * Clearing runs on its own thread, so this method returns before the library finishes.
	 */
	public static void clearNotifications()
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					NotificationManager.getInstance().clear();					
				}
				catch (Exception e)
				{}
			}
		});
	
		thread.start();
	}
	
	/**
	 * Synchronized so that two concurrent first calls cannot both start a setup thread.
	 */
	public static synchronized void init(final Context context)
	{
		if (!initialized)
		{
			initialized = true;
			Thread thread = new Thread(new Runnable()
			{		
				@Override
				public void run()	
				{
					final String userId;
					// A logged-in multiplayer player id takes precedence; otherwise the chat
					// config's user id is used.
					if(MultiplayerManager.getInstance().isLoggedIn())
					{
						userId = MultiplayerManager.getInstance().getPlayerId();
					}
					else
					{
						userId = ChatConfig.getInstance(context).getUserId();
					}
					
					final String defaultChannel = context.getString(R.string.Notification_Channel_Id);
					// Notification channels exist only from Android O, so older versions skip
					// creating one.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						if (null != notificationManager)
						{
							CharSequence name = context.getString(R.string.Notification_Channel_Name);
							int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
							NotificationChannel channel = new NotificationChannel(defaultChannel, name, importance);
							notificationManager.createNotificationChannel(channel);
						}
					}

					// The library is passed the same channel id created above, so default
					// notifications post to that high-importance channel.
					NotificationManager.init(context)
							.withAnalyticsManager(AnalyticsTracker.getInstance().getAnalytics())
							.withRemoteConfig(AppRemoteConfig.getInstance().getRemoteConfig())
							.withDefaultConfig(new NotificationConfig().
									setEnabled(true).
									setDefaultIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_white : R.drawable.icon).
									setRemoteEnabled(true).
									setGcmProjectNumber(GameProgress.getInstance().getConfigString1()).
									setGcmAppName("bikeracefree").
									setDefaultChannel(defaultChannel)).
							withUserId(userId).
							withDebug(false);
				}
			});

			thread.start();
		}
		else
		{
			Log.d("NotificationManagerInit", "NotificationManager already initialized");
		}
	}

}
