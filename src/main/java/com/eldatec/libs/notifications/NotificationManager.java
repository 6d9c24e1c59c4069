/*
 * Front of the notification library: init creates the single instance around the application
 * context, and getInstance throws until it has. The with… calls and the actions load the persisted
 * NotificationState, change it and save it, so the saved state, not these fields, carries the
 * settings. notify prepares the info, records a schedule and sets an RTC_WAKEUP alarm whose
 * broadcast carries the info as JSON. clearSchedules cancels the matching alarms and schedules.
 * Pending analytics events are sent after setting the analytics manager, after notify and after
 * clear.
 */
package com.eldatec.libs.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The notification library's front: local notifications are scheduled with the alarm service and
 * shown by {@link NotificationDisplayService} when due; push messages are enabled through
 * {@link GcmController}. {@link #init(Context)} makes the instance; each with… call takes effect at
 * once (no build step). The settings are the game's defaults with the remote config's
 * ({@link NotificationConfig#REMOTE_CONFIG_TAG}) laid over them.
 */
public class NotificationManager {
    private static NotificationManager instance;

    private final Context context;
    private AnalyticsManager analyticsManager;
    private RemoteConfig remoteConfig;
    private NotificationConfig defaultConfig;

    private NotificationManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized NotificationManager init(Context context) {
        if (instance == null) {
            instance = new NotificationManager(context);
        } else {
            // A later call keeps the first instance and its context and only logs.
            Logger.log(null, "NotificationManager.init is being called more than once.");
        }
        return instance;
    }

    public static synchronized NotificationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the notification manager before calling this method. Start by calling NotificationManager.init(context).");
        }
        return instance;
    }

    public NotificationManager withAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        // Events recorded before there was an analytics manager are sent as soon as one is set.
        sendPendingEvents();
        return this;
    }

    public NotificationManager withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        if (remoteConfig != null) {
            // An empty config is defined as the tag's default unless one is defined already. Each
            // call registers one more listener on the given remote config.
            if (!remoteConfig.hasDefaultValue(NotificationConfig.REMOTE_CONFIG_TAG)) {
                remoteConfig.defineDefaultValue(NotificationConfig.REMOTE_CONFIG_TAG, new NotificationConfig());
            }
            remoteConfig.registerListener(new UpdateListener() {
                @Override
                public void onUpdateStarted() {
                }

                @Override
                public void onUpdateFinished() {
                    // Each finished remote update recomputes and saves the effective settings.
                    applyConfig();
                }

                @Override
                public void onUpdateFailed() {
                }

                @Override
                public void onUpdateUnnecessary() {
                }
            });
        }
        // Applied now as well, so the current remote value counts without waiting for an update.
        applyConfig();
        return this;
    }

    public NotificationManager withDefaultConfig(NotificationConfig config) {
        this.defaultConfig = config;
        applyConfig();
        return this;
    }

    public NotificationManager withUserId(String userId) {
        NotificationState state = NotificationState.load(context);
        state.setUserId(userId).save();
        // Registration is requested only when the saved settings turn remote notifications on;
        // otherwise only the id is stored.
        if (state.getConfig().shouldShowRemoteNotifications()) {
            requestPushRegistration();
        }
        return this;
    }

    public NotificationManager withDebug(boolean debug) {
        NotificationState.load(context).setDebug(debug).save();
        return this;
    }

    private synchronized void applyConfig() {
        // Starts empty and merges the defaults, then the remote value. A remote field therefore
        // overrides the game's, and unset remote fields keep the game's. A remote value of another
        // type is ignored, and the result replaces the saved config.
        NotificationConfig effective = new NotificationConfig();
        if (defaultConfig != null) {
            effective.mergeData(defaultConfig);
        }
        if (remoteConfig != null) {
            Object remote = remoteConfig.getData(NotificationConfig.REMOTE_CONFIG_TAG);
            if (remote instanceof NotificationConfig) {
                effective.mergeData((NotificationConfig) remote);
            }
        }
        NotificationState.load(context).setConfig(effective).save();
    }

    /**
     * Schedules a local notification after its delay. One with the same code as a scheduled one
     * replaces it. Nothing is scheduled while notifications are switched off.
     */
    public void notify(NotificationInfo info) {
        NotificationState state = NotificationState.load(context);
        // With notifications off there is no schedule, no alarm and no id for the info.
        if (!state.getConfig().isEnabled()) {
            Logger.log(this, "Notifications disabled: %s not scheduled", info);
            return;
        }
        // Must run before displayIntent, since it sets the id used as the request code and the
        // trigger time. For example, a delay of 60000 at time T triggers at T+60000, and a
        // negative delay triggers at once.
        info.prepareForDisplay(state);
        state.addSchedule(info).save();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The same id gives the same PendingIntent, and setting an alarm for an equal
            // PendingIntent replaces the earlier alarm. So scheduling a code again moves its
            // alarm, and FLAG_UPDATE_CURRENT swaps in the new extras.
            alarmManager.set(AlarmManager.RTC_WAKEUP, info.getTriggerAtMillis(), displayIntent(info));
        }
        Logger.log(this, "Scheduled %s", info);
        sendPendingEvents();
    }

    /** Cancels every scheduled notification of the code. */
    public void clearSchedules(String code) {
        NotificationState state = NotificationState.load(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<NotificationInfo> cancelled = new ArrayList<>();
        for (NotificationInfo info : state.getSchedules()) {
            // A null code cancels nothing.
            if (code != null && code.equals(info.getCode())) {
                // Rebuilt with the same action, class and id, this equals the scheduled
                // PendingIntent, because extras are not part of the match.
                PendingIntent pendingIntent = displayIntent(info);
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
                pendingIntent.cancel();
                cancelled.add(info);
            }
        }
        // The removals wait until the loop is done, so the list being iterated is left unchanged.
        for (NotificationInfo info : cancelled) {
            state.removeSchedule(info);
        }
        state.save();
    }

    /** Removes the notifications on show and the app badge. Schedules stay. */
    public void clear() {
        NotificationManagerCompat.from(context).cancelAll();
        try {
            ShortcutBadger.removeCount(context);
        } catch (RuntimeException e) {
            // A badge failure is only logged, with the exception attached; the notifications are
            // already cancelled.
            Logger.warn(this, "Badge not cleared", e);
        }
        sendPendingEvents();
    }

    /** Enables push messages for the user: registers with Google and the push backend as needed. */
    public void enablePush(String userId) {
        // Unlike withUserId, this requests push registration whatever the remote setting says.
        NotificationState.load(context).setUserId(userId).save();
        requestPushRegistration();
    }

    private void requestPushRegistration() {
        synchronized (GcmController.class) {
            // a fresh controller reads the state just saved
            GcmController.instance = null;
        }
        GcmController.getInstance(context).requestRegistration();
    }

    private PendingIntent displayIntent(NotificationInfo info) {
        Intent intent = new Intent(NotificationBroadcastReceiver.DISPLAY_ACTION);
        intent.setClass(context, NotificationBroadcastReceiver.class);
        intent.putExtra(NotificationInfo.EXTRA, info.toJson());
        // The notification id is the request code, so each id has its own PendingIntent.
        // FLAG_IMMUTABLE keeps other apps from filling in the intent.
        return PendingIntent.getBroadcast(context, info.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void sendPendingEvents() {
        // Without an analytics manager the events stay in the state until one is set.
        if (analyticsManager == null) {
            return;
        }
        NotificationState state = NotificationState.load(context);
        List<NotificationEvent> events = state.takePendingEvents();
        // With no events the state is not saved again.
        if (events.isEmpty()) {
            return;
        }
        // The state is saved before the events go out, so what takePendingEvents left in it is
        // persisted even if sending throws.
        state.save();
        for (NotificationEvent event : events) {
            analyticsManager.sendEvent(event.getName(), event.getParams());
        }
    }
}
