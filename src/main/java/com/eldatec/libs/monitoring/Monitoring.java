package com.eldatec.libs.monitoring;

import android.content.Context;

import java.util.Map;

/**
 * Technical monitoring of the libraries (download times, failures): senders created per component
 * report their events to the log while a session is running.
 */
public final class Monitoring {
    private static Monitoring instance;

    private final boolean debug;
    private volatile boolean started;

    private Monitoring(boolean debug) {
        this.debug = debug;
    }

    public static Builder init(Context context) {
        return new Builder();
    }

    public static synchronized Monitoring getInstance() {
        if (instance == null) {
            instance = new Monitoring(false);
        }
        return instance;
    }

    public static void onStart() {
        getInstance().started = true;
    }

    public static void onStop() {
        getInstance().started = false;
    }

    boolean isStarted() {
        return started;
    }

    boolean isDebug() {
        return debug;
    }

    /** A sender for one component; the extra parameters (may be null) go with every event. */
    public MonitoringEventSender createSender(String name, String version, Map<String, String> extraParams) {
        return new MonitoringEventSender(this, name, version, extraParams);
    }

    public static final class Builder {
        private boolean debug;

        Builder() {
        }

        public Builder withDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Monitoring build() {
            synchronized (Monitoring.class) {
                instance = new Monitoring(debug);
                return instance;
            }
        }
    }
}
