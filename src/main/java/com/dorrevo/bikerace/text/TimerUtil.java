/*
 * Stops a Timer and drops its cancelled tasks. A null timer is ignored.
 */
package com.dorrevo.bikerace.text;

import java.util.Timer;

public class TimerUtil {

	public static void cancelAndPurge(Timer timer) {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}
}
