package com.dorrevo.bikerace.testdrive;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.clock.NtpTime;

import java.util.Calendar;

/**
 * Test drive: a locked bike the player may ride for a while after watching a rewarded video.
 * A trial lasts TRIAL_DURATION; after it, the next one may start once TRIAL_INTERVAL has passed,
 * up to TRIALS_PER_DAY a day, then the offer waits for the next day. While a trial runs the player
 * may switch the bike off and on again; the trial time keeps running. The state is kept in the
 * app's preferences (once init gave a context).
 */
public class TestDriveManager {

    public enum TestDriveState {
        /** Offered: a video starts a trial. */
        NOT_STARTED,
        /** A trial runs. */
        ACTIVE,
        /** A trial ended; the next may start after the interval. */
        BETWEEN_INTERVALS,
        /** The day's trials are used up. */
        WAITING_NEXT_DAY
    }

    /** The clock the trial times are read from. */
    interface TimeSource {
        long now();
    }

    static final long TRIAL_DURATION = 30L * 60L * 1000L;
    static final long TRIAL_INTERVAL = 4L * 60L * 60L * 1000L;
    static final int TRIALS_PER_DAY = 2;

    /** Locked bikes offered for a test drive, first locked one first. */
    private static final BikeType[] OFFERED_BIKES = {BikeType.SUPER, BikeType.ULTRA, BikeType.GHOST};

    private static final String PREFS_NAME = "com.dorrevo.bikerace.testdrive";
    private static final String KEY_START = "start";
    private static final String KEY_DAY = "day";
    private static final String KEY_TRIALS = "trials";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_BIKE = "bike";

    private static final TestDriveManager instance = new TestDriveManager();

    private SharedPreferences prefs = null;
    TimeSource time = new TimeSource() {
        @Override
        public long now() {
            return NtpTime.currentTime().getTime();
        }
    };

    private long trialStart = 0L;
    private int trialDay = 0;
    private int trialsToday = 0;
    private boolean enabled = false;
    private BikeType bike = null;

    TestDriveManager() {
    }

    public static TestDriveManager getInstance() {
        return instance;
    }

    /** Gives the manager the preferences it keeps its state in, and reads them. */
    public synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    /** Reads the kept state again; a bike that got unlocked meanwhile gives way to the next locked one. */
    public synchronized void load() {
        if (prefs != null) {
            trialStart = prefs.getLong(KEY_START, 0L);
            trialDay = prefs.getInt(KEY_DAY, 0);
            trialsToday = prefs.getInt(KEY_TRIALS, 0);
            enabled = prefs.getBoolean(KEY_ENABLED, false);
            int index = prefs.getInt(KEY_BIKE, -1);
            bike = index >= 0 && index < BikeType.values().length ? BikeType.values()[index] : null;
        }
        if (getState() != TestDriveState.ACTIVE && (bike == null || !isLocked(bike))) {
            bike = pickBike();
            save();
        }
    }

    /** The app goes to the background: the state is written. */
    public synchronized void pause() {
        save();
    }

    /** The app comes back: the state is read again. */
    public synchronized void resume() {
        load();
    }

    /** Whether there is a bike to offer (the main menu shows the test-drive button). */
    public synchronized boolean isOfferAvailable() {
        return bike != null;
    }

    public synchronized TestDriveState getState() {
        long now = time.now();
        rollDay(now);
        if (trialStart <= 0L) {
            return TestDriveState.NOT_STARTED;
        }
        long end = trialStart + TRIAL_DURATION;
        if (now < end) {
            return TestDriveState.ACTIVE;
        }
        if (trialsToday >= TRIALS_PER_DAY) {
            return TestDriveState.WAITING_NEXT_DAY;
        }
        if (now < end + TRIAL_INTERVAL) {
            return TestDriveState.BETWEEN_INTERVALS;
        }
        return TestDriveState.NOT_STARTED;
    }

    /** How long a trial lasts, shown on the offer. */
    public long getStartCountdown() {
        return TRIAL_DURATION;
    }

    /** Time left in the running trial; 0 when none runs. */
    public synchronized long getActiveCountdown() {
        if (getState() != TestDriveState.ACTIVE) {
            return 0L;
        }
        return trialStart + TRIAL_DURATION - time.now();
    }

    /** Time until the next trial may start: the interval's end, or the next day's start. */
    public synchronized long getIntervalCountdown() {
        TestDriveState state = getState();
        long now = time.now();
        if (state == TestDriveState.BETWEEN_INTERVALS) {
            return trialStart + TRIAL_DURATION + TRIAL_INTERVAL - now;
        }
        if (state == TestDriveState.WAITING_NEXT_DAY) {
            return nextDayStart(now) - now;
        }
        return 0L;
    }

    /** The bike on offer or on trial; null when every offered bike is unlocked. */
    public synchronized BikeType getCurrentBike() {
        return bike;
    }

    /** Whether the trial bike is switched on (it is while its trial runs, unless the player switched it off). */
    public synchronized boolean isEnabled() {
        return enabled && getState() == TestDriveState.ACTIVE;
    }

    /** Whether a trial runs with its bike switched off, so the toggle's tap switches it on again. */
    public synchronized boolean isTrialActive() {
        return !enabled && getState() == TestDriveState.ACTIVE;
    }

    /**
     * The rewarded video was watched: a trial of the offered bike starts now. Ignored unless the
     * offer stands (state NOT_STARTED with a bike).
     */
    public synchronized void reset() {
        if (bike == null || getState() != TestDriveState.NOT_STARTED) {
            return;
        }
        long now = time.now();
        rollDay(now);
        trialStart = now;
        trialsToday++;
        enabled = true;
        save();
    }

    /** Switches the trial bike on again during its trial. */
    public synchronized void startVideoTrial() {
        if (getState() == TestDriveState.ACTIVE) {
            enabled = true;
            save();
        }
    }

    /** Switches the trial bike off; the trial time keeps running. */
    public synchronized void stopTrial() {
        enabled = false;
        save();
    }

    private void rollDay(long now) {
        int day = dayOf(now);
        if (day != trialDay) {
            trialDay = day;
            trialsToday = 0;
        }
    }

    private static int dayOf(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    private static long nextDayStart(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    private BikeType pickBike() {
        for (BikeType b : OFFERED_BIKES) {
            if (isLocked(b)) {
                return b;
            }
        }
        return null;
    }

    /** GameProgress.isBikeAvailable answers whether the bike is still locked (available to get). */
    boolean isLocked(BikeType b) {
        try {
            return GameProgress.getInstance().isBikeAvailable(b);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void save() {
        if (prefs == null) {
            return;
        }
        prefs.edit()
                .putLong(KEY_START, trialStart)
                .putInt(KEY_DAY, trialDay)
                .putInt(KEY_TRIALS, trialsToday)
                .putBoolean(KEY_ENABLED, enabled)
                .putInt(KEY_BIKE, bike == null ? -1 : bike.ordinal())
                .apply();
    }
}
