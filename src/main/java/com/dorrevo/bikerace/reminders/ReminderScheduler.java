/*
 * Schedules or cancels the local reminder notifications listed in remote config. Each reminder is
 * a day count, turned into a delay corrected for the gap between the device clock and network
 * time, and scheduled under an id derived from that day count. Its text depends on progress counts
 * from GameProgress. Cancelling clears the whole id range, so reminder ids never need to be
 * stored.
 */
package com.dorrevo.bikerace.reminders;

import android.content.Context;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.notifications.LocalNotifications;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

public class ReminderScheduler
{
	/**
	 * Reminder ids run from LOCAL_NOTIFICATION_START up to, but not including,
	 * LOCAL_NOTIFICATION_END, so cancelReminders covers day counts 0 through 89.
	 */
	private static final int LOCAL_NOTIFICATION_START				= 304823;
	private static final int LOCAL_NOTIFICATION_END					= LOCAL_NOTIFICATION_START + 90;

	public static void scheduleReminders(final Context context)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AppRemoteConfig remoteConfig = AppRemoteConfig.getInstance();
					// Nothing is scheduled unless remote config enables reminders and supplies a
					// list of day counts.
					if (remoteConfig.isReminderNotificationEnabled())
					{
						int[] reminderDelays = remoteConfig.getReminderDays();
						if (null != reminderDelays)
						{
							for (int reminderDelay : reminderDelays)
							{
								// Delay in days, corrected by the difference between the device clock and the network time.
								long reminderTime = System.currentTimeMillis() + reminderDelay * 86400000L;
								// For example, 3 days with a device clock 60 s ahead of network
								// time gives a delay of 3 days plus 60000 ms.
								long reminderDelayTime = reminderTime - NtpTime.currentTime().getTime();
								// Reminders whose corrected delay is zero or negative are skipped.
								if (reminderDelayTime > 0L)
								{
									String text = buildReminderText(context);
									// The id depends only on the day count, so the same day count
									// scheduled again reuses one id.
									LocalNotifications.scheduleNotification(LOCAL_NOTIFICATION_START + reminderDelay, text, reminderDelayTime);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}).run();
	}

	public static void cancelReminders(BikeRaceApplication context)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Cancels every id in the range, whether or not it was scheduled.
				for (int id = LOCAL_NOTIFICATION_START; id < LOCAL_NOTIFICATION_END; id++)
				{
					LocalNotifications.cancelNotification(id);
				}
			}
		}).run();

	}

	/**
	 * Unfinished counts take priority: with 2 from countEmptyBikes the message reports 2, and only
	 * when that count is 0 is countLowStarBikes consulted; if both are 0, the default text
	 * remains.
	 */
	private static String buildReminderText(Context context)
	{
		String text = context.getString(R.string.Notification_Default);

		GameProgress gameProgress = GameProgress.getInstance();
		int numNotFinishedLevels = gameProgress.countEmptyBikes();
		// A count of exactly one uses its own string, since that text takes no number.
		if (numNotFinishedLevels == 1)
		{
			text = context.getString(R.string.Notification_NotFinishedLevels_One);
		}
		else if (numNotFinishedLevels > 1)
		{
			text = context.getString(R.string.Notification_NotFinishedLevels, numNotFinishedLevels);
		}
		else
		{
			int numForThreeStarLevels = gameProgress.countLowStarBikes();
			if (numForThreeStarLevels == 1)
			{
				text = context.getString(R.string.Notification_NotThreeStarsLevels_One);
			}
			else if (numForThreeStarLevels > 1)
			{
				text = context.getString(R.string.Notification_NotThreeStarsLevels, numForThreeStarLevels);
			}
		}
		return text;
	}
}
