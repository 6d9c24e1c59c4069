/*
 * Tracks a per-install world cup trial that is chained to a parent timer. The trial runs from the
 * install time through a first trial, then an interval, then a second trial. Each duration is
 * stored in preferences by reset, using remote config values. Availability comes from the parent
 * when the parent is available, and otherwise from the clock falling inside one of the two trials.
 * Each switch to available is counted. The timer is playable only while available, when that count
 * is exactly 2, and before begin has set its flag.
 */
package com.dorrevo.bikerace.worldcup;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.worldcup.notification.NotificationScheduler;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.engine.geometry.GeometryUtils;

class WorldCupPersistentState extends ChainedTimer {

	private Context appContext;
	private SharedPreferences prefs;
	private AppRemoteConfig remoteConfig;
	private GameProgress progress;
    private long installTime;
	private long freeTrialEnd;
	private long intervalEnd;
	private long secondTrialEnd;

	WorldCupPersistentState(Context context, GameProgress progress, AppRemoteConfig remoteConfig, AnalyticsTracker tracker, ChainedTimer baseTimer) {
		super(baseTimer);
		this.appContext = context.getApplicationContext();
		this.prefs = context.getSharedPreferences("wtnu", 0);
		this.remoteConfig = remoteConfig;
		this.progress = progress;
		
		// Only on the first app open are the install time and the local flag written. Otherwise
		// "in" reads as 0 unless it was stored earlier.
		if (tracker.getAppOpenCount() == 0) {
			prefs
				.edit()
				.putBoolean("me", true)
				.putLong("in", NtpTime.currentTime().getTime())
				.apply();
			GeometryUtils.commitInBackground(prefs);
		}
		installTime = prefs.getLong("in", 0);
		// The window ends build on each other. For example, in=1000, ftd=500, id=200 and std=300
		// give ends of 1500, 1700 and 2000. Durations that reset has not yet stored read as 0.
		freeTrialEnd = installTime + prefs.getLong("ftd", 0);
		intervalEnd = freeTrialEnd + prefs.getLong("id", 0);
		secondTrialEnd = intervalEnd + prefs.getLong("std", 0);
	}

	@Override
	protected void begin() {
		// Once set, this flag makes checkPlayable return false from then on.
		prefs
				.edit()
				.putBoolean("lcd", true)
				.apply();
		GeometryUtils.commitInBackground(prefs);
	}

	@Override
	protected void end() {
		// A second-chance notification at intervalEnd is scheduled only when intervalEnd exceeds
		// the parent's remaining value. Otherwise any pending one is cancelled.
		if (intervalEnd > parent.getRemainingTime()) {
			NotificationScheduler.scheduleSecondChance(appContext, intervalEnd);
		} else {
			NotificationScheduler.cancelSecondChance(appContext);
		}
		
		NotificationScheduler.scheduleNotifications(appContext, getRemainingTime());
	}
	
	@Override
	protected long readRemaining() {
		// 1000*60*60*24 is 86,400,000 ms, which is one day.
		long hourMilliseconds = 1000*60*60*24;
		return NtpTime.currentTime().getTime() - readElapsed() - hourMilliseconds;
	}
	
	@Override
	protected long readElapsed() {
		long now = NtpTime.currentTime().getTime();

		// Checks if we're in the first or second trial, if not return -1
		long elapsed = -1;
		// The comparisons are strict, so the exact boundary instants and the interval fall through
		// and keep -1. For example, with the ends above, now=1600 gives -1 and now=1800 gives 200.
		if (now > installTime && now < freeTrialEnd) {
			elapsed = freeTrialEnd - now;
		} else if (now > intervalEnd && now < secondTrialEnd) {
			elapsed = secondTrialEnd - now;
		}

		// While the parent is available, the larger of this value and the parent's getElapsedTime
		// wins.
		if (parent.isAvailable()) {
			long parentRemaining = parent.getElapsedTime();
			if (parentRemaining > elapsed) {
				elapsed = parentRemaining;
			}
		}

		return elapsed;
	}

	@Override
	protected boolean checkPlayable() {
		int timesAvailable = prefs.getInt("ac", 0);
		boolean canPlay = !prefs.getBoolean("lcd", false);
		return isAvailable() && (timesAvailable == 2) && canPlay;
	}
	
	@Override
	protected boolean checkAvailable() {
		boolean available = false;
		if (!parent.isAvailable()) {	
			// Checks if the feature is enabled and if the player is past the star limit, if not, return false
			if (remoteConfig.isWorldCupTrialEnabled() && progress.getTotalStars() > remoteConfig.getWorldCupTrialMinStars()) {
				long now = NtpTime.currentTime().getTime();

                // Checks if we're in the first or second trial, if not return false
                if (now > installTime && now < freeTrialEnd) {
                    available = true;
                } else if (now > freeTrialEnd && now < intervalEnd) {
                    available = false;
                } else if (now > intervalEnd && now < secondTrialEnd) {
                    available = true;
                } else {
                    available = false;
                }
			}
		} else {
			available = true;
		}

		// Preferences are written only when availability changes. Each change from false to true
		// adds one to "ac", so entering the first trial makes it 1 and entering the second trial
		// makes it 2, which is the value checkPlayable requires.
		if (available != prefs.getBoolean("cs", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("cs", available);
			if (available) {
				editor.putInt("ac", prefs.getInt("ac", 0)+1);
			}
			editor.apply();
			GeometryUtils.commitInBackground(prefs);
		}

		return available;
	}

	@Override
	protected boolean isLocal() {
		return prefs.getBoolean("me", false);
	}

    @Override
    protected void reset() {
        // A missing key reads as -1, so each duration is copied from remote config only once.
        // Later config changes do not alter stored windows, but the ends are recomputed from
        // preferences on every call.
        if (prefs.getLong("ftd", -1) < 0) {
            prefs
                    .edit()
                    .putLong("ftd", remoteConfig.getWorldCupFirstTrialDuration())
                    .apply();
        }

        if (prefs.getLong("id", -1) < 0) {
            prefs
                    .edit()
                    .putLong("id", remoteConfig.getWorldCupTrialIntervalDuration())
                    .apply();
        }

        if (prefs.getLong("std", -1) < 0) {
            prefs
                    .edit()
                    .putLong("std", remoteConfig.getWorldCupSecondTrialDuration())
                    .apply();
        }

        GeometryUtils.commitInBackground(prefs);
        installTime = prefs.getLong("in", 0);
        freeTrialEnd = installTime + prefs.getLong("ftd", 0);
        intervalEnd = freeTrialEnd + prefs.getLong("id", 0);
        secondTrialEnd = intervalEnd + prefs.getLong("std", 0);
    }

}
