/*
 * Formats the time left until an end moment, measured against NtpTime's current time.
 * getUpdateIntervalMillis picks a refresh period that matches how precise formatRemaining's text
 * is, so a caller can redraw at that rate. Also formats floats to two or four decimals and exposes
 * two system clocks.
 */
package com.dorrevo.bikerace.text;

import android.os.SystemClock;

import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.clock.NtpTime;

import java.text.DecimalFormat;
import java.util.Locale;

public class TimeFormatter {
	public static String formatRemaining(long endTimeMilliseconds) {
		return formatRemaining(endTimeMilliseconds, true, true);
	}

	public static String formatRemaining(long endTimeMilliseconds,
			boolean fullPrecision, boolean showSeconds) {
		String formatted;
		long millisecondsUntilEnd = endTimeMilliseconds
				- NtpTime.currentTime().getTime();
		if (millisecondsUntilEnd < 0) {
			// Any end time already passed gives this space-padded label. Exactly zero time left
			// gives "0s".
			formatted = " FINISHED ";
		} else {
			// For example, 90,061,000 ms splits into 1 day, 1 hour, 1 minute and 1 second. That
			// shows as "1d 1h 1m 1s" at full precision or "1d 1h" otherwise.
			long days = millisecondsUntilEnd / 1000 / 60 / 60 / 24;
			long hours = millisecondsUntilEnd / 1000 / 60 / 60 % 24;
			long minutes = millisecondsUntilEnd / 1000 / 60 % 60;
			long seconds = millisecondsUntilEnd / 1000 % 60;

			if (fullPrecision) {
				if (days > 0) {
					formatted = String.format(Locale.US, "%dd %dh %dm %ds",
							days, hours, minutes, seconds);
				} else if (hours > 0) {
					formatted = String.format(Locale.US, "%dh %dm %ds", hours,
							minutes, seconds);
				} else if (minutes > 0) {
					if (showSeconds) {
						formatted = String.format(Locale.US, "%dm %ds", minutes,
								seconds);
					} else {
						// Without seconds the minute count rounds up, so 125 s left shows "3m"
						// rather than "2m 5s".
						formatted = String.format(Locale.US, "%dm",
								minutes + 1);
					}
				} else {
					formatted = String.format(Locale.US, "%ds", seconds);
				}
			} else {
				if (days > 0) {
					formatted = String.format(Locale.US, "%dd %dh", days, hours);
				} else if (hours > 0) {
					formatted = String.format(Locale.US, "%dh %dm", hours,
							minutes);
				} else if (minutes > 0) {
					if (showSeconds) {
						formatted = String.format(Locale.US, "%dm %ds", minutes,
								seconds);
					} else {
						formatted = String.format(Locale.US, "%dm",
								minutes + 1);
					}
				} else {
					formatted = String.format(Locale.US, "%ds", seconds);
				}
			}
		}
		return formatted;
	}

	public static long getUpdateIntervalMillis(long endTimeMilliseconds,
			boolean fullPrecision, boolean showSeconds) {
		long updateIntervalMillis;
		long millisecondsUntilEnd = endTimeMilliseconds
				- NtpTime.currentTime().getTime();
		if (millisecondsUntilEnd < 0) {
			updateIntervalMillis = -1;
		} else {
			if (fullPrecision) {
				updateIntervalMillis = 1000;
			} else {
				long days = millisecondsUntilEnd / 1000 / 60 / 60 / 24;
				long hours = millisecondsUntilEnd / 1000 / 60 / 60 % 24;
				long minutes = millisecondsUntilEnd / 1000 / 60 % 60;

				// With days left, text like "1d 5h" changes hourly. When hours is 0, the period
				// drops to a second or a minute, so 1 day 0 hours with showSeconds false gives
				// 60,000 ms.
				if (days > 0) {
					updateIntervalMillis = hours != 0 ? 3600 * 1000
							: showSeconds ? 1000 : 60 * 1000;
				} else if (hours > 0) {
					updateIntervalMillis = minutes != 0 ? 60 * 1000
							: showSeconds ? 1000 : 60 * 1000;
				} else {
					updateIntervalMillis = showSeconds ? 1000 : 60 * 1000;
				}
			}
		}
		return updateIntervalMillis;
	}

	public static String formatFloat(float number, boolean forceTwoDecimals) {
		String valueStr;
		// DecimalFormat's "#" drops the leading zero, so 0.5 formats as ".50". The default
		// locale's decimal separator is used.
		if (!forceTwoDecimals && GameProgress.getInstance().isHintEnabled()) {
			valueStr = new DecimalFormat("#.0000").format(number).toString();
		} else {
			valueStr = new DecimalFormat("#.00").format(number).toString();
		}
		return valueStr;
	}

	/**
	 * Milliseconds since boot, not counting deep sleep. getElapsedRealtime includes sleep.
	 */
	public static long getUptimeMillis() {
		return SystemClock.uptimeMillis();
	}

	public static long getElapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}
}
