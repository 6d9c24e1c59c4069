/*
 * Keeps the notification library's persisted state as one Gson-serialized JSON string in a private
 * SharedPreferences file. load builds an instance from that string, or a fresh one when it is
 * absent or unparsable, and save writes the whole object back with commit. Both hold the class
 * lock, so a save never interleaves with a load. Callers change the instance through its setters
 * and list methods and then call save; nothing is persisted until then. The context field is
 * transient, so it is left out of the JSON and reattached on each load.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * What the notification library keeps between runs (one JSON entry in its own preferences): the
 * settings, the user, the push registration, the scheduled notifications and the events not yet
 * sent to analytics. Each load reads a fresh copy; save writes it back.
 */
public class NotificationState {
    private static final String PREFS_NAME = "eldatec_notifications";
    private static final String PREF_STATE = "state";
    private static final Gson GSON = new Gson();

    private transient Context context;

    private NotificationConfig config;
    private String userId;
    private String gcmToken;
    private long registeredOnTfg;
    private List<String> optOuts = new ArrayList<>();
    private boolean debug;
    private int lastId;
    private List<NotificationInfo> schedules = new ArrayList<>();
    private List<NotificationEvent> pendingEvents = new ArrayList<>();

    public static synchronized NotificationState load(Context context) {
        // Prefers the application context so the stored instance does not hold on to an activity;
        // falls back to the given context when that call returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        NotificationState state = null;
        String json = prefs.getString(PREF_STATE, null);
        if (json != null) {
            try {
                state = GSON.fromJson(json, NotificationState.class);
            } catch (RuntimeException e) {
                // Corrupt or incompatible JSON is dropped and replaced by a fresh default state,
                // so everything stored before is lost.
                state = null;
            }
        }
        if (state == null) {
            state = new NotificationState();
        }
        state.context = app;
        // Guards against lists left null by the stored JSON, so the rest of the class can add to
        // and iterate them without null checks.
        if (state.schedules == null) state.schedules = new ArrayList<>();
        if (state.pendingEvents == null) state.pendingEvents = new ArrayList<>();
        if (state.optOuts == null) state.optOuts = new ArrayList<>();
        return state;
    }

    /**
     * Needs a state obtained from load, since only load sets context. commit writes synchronously,
     * so this call blocks until the preferences file is updated.
     */
    public void save() {
        synchronized (NotificationState.class) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREF_STATE, GSON.toJson(this)).commit();
        }
    }

    public NotificationConfig getConfig() {
        // A missing config yields a new default object that is not stored, so changes made to it
        // are lost unless it is passed to setConfig.
        return config != null ? config : new NotificationConfig();
    }

    public NotificationState setConfig(NotificationConfig config) {
        this.config = config;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public NotificationState setUserId(String userId) {
        // A null id clears the user but keeps the current backend registration time.
        if (userId != null && !userId.equals(this.userId)) {
            // another user: the backend must learn the new owner of the token
            registeredOnTfg = 0;
        }
        this.userId = userId;
        return this;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    public boolean isRegistered() {
        return isRegisteredOnGoogle() && isRegisteredOnTfg();
    }

    public boolean isRegisteredOnGoogle() {
        // An empty token counts as not registered, the same as null.
        return gcmToken != null && !gcmToken.isEmpty();
    }

    public boolean isRegisteredOnTfg() {
        return registeredOnTfg > 0;
    }

    /** When the backend registration succeeded (ms), 0 for not registered. */
    public void setRegisteredOnTfg(long registeredOnTfg) {
        this.registeredOnTfg = registeredOnTfg;
    }

    public List<String> getOptOuts() {
        return optOuts;
    }

    public boolean isDebug() {
        return debug;
    }

    public NotificationState setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    int nextId() {
        // Ids run from 1 to Integer.MAX_VALUE - 1 and then wrap to 1, so they stay positive; from
        // lastId 0 the first id is 1, and from MAX_VALUE - 1 the next is 1 again.
        lastId = lastId >= Integer.MAX_VALUE - 1 ? 1 : lastId + 1;
        return lastId;
    }

    public List<NotificationInfo> getSchedules() {
        // Returns a copy, so callers change the stored list only through addSchedule and
        // removeSchedule; getOptOuts, by contrast, returns the live list.
        return new ArrayList<>(schedules);
    }

    public NotificationState addSchedule(NotificationInfo info) {
        // Removing by id first keeps at most one schedule per id; adding an existing id moves it
        // to the end with the new data.
        removeSchedule(info);
        schedules.add(info);
        return this;
    }

    public NotificationState removeSchedule(NotificationInfo info) {
        for (Iterator<NotificationInfo> it = schedules.iterator(); it.hasNext(); ) {
            // Matches on id only and removes every entry with that id.
            if (it.next().getId() == info.getId()) {
                it.remove();
            }
        }
        return this;
    }

    public NotificationState addPendingEvent(NotificationEvent event) {
        pendingEvents.add(event);
        return this;
    }

    /** The events not yet sent; they are removed from the state. */
    public List<NotificationEvent> takePendingEvents() {
        // The events leave only the in-memory list; save must run for the removal to persist.
        List<NotificationEvent> events = new ArrayList<>(pendingEvents);
        pendingEvents.clear();
        return events;
    }
}
