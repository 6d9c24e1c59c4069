package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The remote config: a JSON object from the config server, one entry per key. Keys with a default
 * (a {@link RemoteConfigCustomDataType}) are read with Gson into the default's class (the entry may
 * be a JSON object or a string holding one) and merged onto a copy of the default; other entries
 * are kept as they come. The last accepted JSON is saved and applied again at the next start. An
 * update is made when {@link #forceUpdate()} is called, or on {@link #onStart()} once the held
 * config is older than {@link #UPDATE_INTERVAL_MS}; listeners are told how it went.
 */
public class RemoteConfig {
    static final long UPDATE_INTERVAL_MS = 15 * 60 * 1000L;
    private static final String PREFS_NAME = "remote_config";
    private static final String PREF_JSON = "json";
    private static final String PREF_UPDATED_AT = "updated_at";
    private static final Gson GSON = new Gson();

    private final Context context;
    private final boolean debug;
    private final RemoteConfigSource source;
    private final SharedPreferences prefs;

    private final Map<String, RemoteConfigCustomDataType> defaults = new HashMap<>();
    private final Map<String, Object> data = new HashMap<>();
    private final List<UpdateListener> listeners = new ArrayList<>();
    private final List<UpdateCallback> callbacks = new ArrayList<>();
    private JSONObject current;
    private boolean updating;

    /** A config fetched from the config server (the staging one when debug). */
    public RemoteConfig(Context context, boolean debug) {
        this(context, null, debug);
    }

    /** A config fetched from the given source; null means the config server. */
    public RemoteConfig(Context context, RemoteConfigSource source, boolean debug) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.source = source;
        this.debug = debug;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(PREF_JSON, null);
        if (saved != null) {
            try {
                apply(new JSONObject(saved));
            } catch (Exception e) {
                Logger.warn(this, "Saved config unreadable", e);
            }
        }
    }

    public synchronized void registerListener(UpdateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    public synchronized void registerCallback(UpdateCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized boolean hasDefaultValue(String key) {
        return defaults.containsKey(key);
    }

    /**
     * Sets the default for a key. The value held becomes the default merged with what the held
     * config has for the key.
     */
    public synchronized void defineDefaultValue(String key, RemoteConfigCustomDataType defaultValue) {
        defaults.put(key, defaultValue);
        data.put(key, mergedValue(key, defaultValue, current));
    }

    /**
     * The value for a key: for keys with a default, the default merged with the server's; for
     * others, what the server sent (null when nothing).
     */
    public synchronized Object getData(String key) {
        return data.get(key);
    }

    /** Updates when the held config is older than the update interval; else says it is unnecessary. */
    public void onStart() {
        long updatedAt = prefs.getLong(PREF_UPDATED_AT, 0L);
        if (current == null || System.currentTimeMillis() - updatedAt >= UPDATE_INTERVAL_MS) {
            forceUpdate();
        } else {
            for (UpdateListener listener : snapshotListeners()) {
                listener.onUpdateUnnecessary();
            }
        }
    }

    /** Fetches the config now (unless a fetch is under way). */
    public void forceUpdate() {
        Map<String, String> params = new HashMap<>();
        synchronized (this) {
            if (updating) {
                return;
            }
            updating = true;
            for (UpdateCallback callback : callbacks) {
                Map<String, String> extra = callback.retrieveAdditionalParams();
                if (extra != null) {
                    params.putAll(extra);
                }
            }
        }
        for (UpdateListener listener : snapshotListeners()) {
            listener.onUpdateStarted();
        }
        RemoteConfigSource from;
        try {
            from = source != null ? source : new RemoteConfigOnlineSource(context, params, debug);
        } catch (RuntimeException e) {
            Logger.warn(this, "Config source unavailable", e);
            finish(false);
            return;
        }
        from.retrieve(new RemoteConfigSource.Listener() {
            @Override
            public void onSuccess(String json) {
                onConfigReceived(json);
            }

            @Override
            public void onError(Exception exception) {
                Logger.warn(RemoteConfig.this, "Config download failed", exception);
                finish(false);
            }
        });
    }

    private void onConfigReceived(String json) {
        JSONObject config;
        try {
            config = new JSONObject(json);
        } catch (Exception e) {
            Logger.warn(this, "Config is no JSON object", e);
            finish(false);
            return;
        }
        for (UpdateCallback callback : snapshotCallbacks()) {
            if (!callback.shouldAcceptConfig(config)) {
                Logger.log(this, "Config refused by a callback");
                finish(false);
                return;
            }
        }
        synchronized (this) {
            apply(config);
        }
        prefs.edit().putString(PREF_JSON, json).putLong(PREF_UPDATED_AT, System.currentTimeMillis()).apply();
        finish(true);
    }

    private void finish(boolean success) {
        synchronized (this) {
            updating = false;
        }
        for (UpdateListener listener : snapshotListeners()) {
            if (success) {
                listener.onUpdateFinished();
            } else {
                listener.onUpdateFailed();
            }
        }
    }

    private void apply(JSONObject config) {
        current = config;
        data.clear();
        for (Iterator<String> it = config.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!defaults.containsKey(key)) {
                data.put(key, config.opt(key));
            }
        }
        for (Map.Entry<String, RemoteConfigCustomDataType> entry : defaults.entrySet()) {
            data.put(entry.getKey(), mergedValue(entry.getKey(), entry.getValue(), config));
        }
    }

    @SuppressWarnings("unchecked")
    private RemoteConfigCustomDataType mergedValue(String key, RemoteConfigCustomDataType defaultValue, JSONObject config) {
        Class<? extends RemoteConfigCustomDataType> type = defaultValue.getClass();
        RemoteConfigCustomDataType copy;
        try {
            copy = GSON.fromJson(GSON.toJson(defaultValue), type);
        } catch (RuntimeException e) {
            // a value Gson cannot copy is merged in place
            Logger.warn(this, "Default for %s cannot be copied", key);
            copy = defaultValue;
        }
        if (config != null && config.has(key)) {
            try {
                Object raw = config.get(key);
                RemoteConfigCustomDataType update = GSON.fromJson(raw.toString(), type);
                if (update != null) {
                    copy.mergeData(update);
                }
            } catch (Exception e) {
                Logger.warn(this, "Config value for %s unreadable: default kept", key);
            }
        }
        return copy;
    }

    private synchronized List<UpdateListener> snapshotListeners() {
        return new ArrayList<>(listeners);
    }

    private synchronized List<UpdateCallback> snapshotCallbacks() {
        return new ArrayList<>(callbacks);
    }
}
