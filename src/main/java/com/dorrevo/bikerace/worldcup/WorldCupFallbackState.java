/*
 * Acts as a root timer, with a null parent, based only on the remote world cup end time. It is
 * available while that end time has not passed, the feature is not disabled and the player is not
 * under the star limit. It is never playable and always reports itself as local. When it ends, it
 * schedules notifications using the remaining-time value.
 */
package com.dorrevo.bikerace.worldcup;

import android.content.Context;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.worldcup.notification.NotificationScheduler;
import com.dorrevo.clock.NtpTime;

class WorldCupFallbackState extends ChainedTimer {
	
	private Context appContext;
	private AppRemoteConfig remoteConfig;
	private GameProgress progress;
	
	WorldCupFallbackState(Context context, AppRemoteConfig remoteConfig, GameProgress progress) {
		super(null);
		this.appContext = context.getApplicationContext();
		this.remoteConfig = remoteConfig;
		this.progress = progress;
	}

	@Override
	protected void end() {
		NotificationScheduler.scheduleNotifications(appContext, getRemainingTime());
	}
	
	@Override
	protected void begin() {
		// noop
	}
	
	@Override
	protected void reset() {
        // noop
	}

	@Override
	protected long readRemaining() {
		// 86,399,999 ms is one millisecond short of a full day, so the result is the end time
		// moved back by almost a day.
		return remoteConfig.getWorldCupEndTime() - 86399999L;
	}
	
	@Override
	protected long readElapsed() {
		// Despite the method name, this is the number of milliseconds left until the configured
		// end, which is negative once the end has passed.
		return remoteConfig.getWorldCupEndTime() - NtpTime.currentTime().getTime();
	}

	@Override
	protected boolean checkAvailable() {
		// Checks if the feature is enabled and if the player is past the star limit, if not, return false
		if (remoteConfig.getWorldCupEndTime() < NtpTime.currentTime().getTime() ||
				remoteConfig.isWorldCupDisabled() ||
				progress.isUnderStarLimit())
		{
			return false;
		}

		return true;
	}

	@Override
	protected boolean checkPlayable() {
		return false;
	}

	@Override
	protected boolean isLocal() {
		return true;
	}
	
}
