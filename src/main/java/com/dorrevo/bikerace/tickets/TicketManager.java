/*
 * Keeps one ticket record in private SharedPreferences: a code, a count, a limit and the NTP time
 * it was saved. It measures a cooldown from that saved time. init must run once with a Context
 * before getInstance. Construction reads the cooldown length from AppRemoteConfig and loads any
 * stored record into the inner TicketData. saveTicket and recordTimestamp restart the cooldown,
 * and getRemainingMillis reports what is left, wiping the stored record once it has run out. The
 * enabled flag lives only in memory and is false after construction.
 */
package com.dorrevo.bikerace.tickets;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.engine.geometry.GeometryUtils;

public class TicketManager {

    private static TicketManager instance = null;

    private SharedPreferences prefs = null;
    private AppRemoteConfig remoteConfig = null;

    private TicketData state = null;
    private boolean enabled = false;
    /**
     * Cooldown length in milliseconds. It is re-read from AppRemoteConfig on every reload, so a
     * changed remote value takes effect only after reload.
     */
    private long cooldownMillis;

    private TicketManager(Context context) {
        prefs = context.getSharedPreferences("com.dorrevo.bikerace.tickets", Context.MODE_PRIVATE);
        remoteConfig = AppRemoteConfig.getInstance();

        state = new TicketData();

        enabled = false;

        reload();
    }

    public static void init(Context context) {
        synchronized (TicketManager.class) {
            if (instance == null)
                instance = new TicketManager(context);
        }
    }

    public static TicketManager getInstance() {
        synchronized (TicketManager.class) {
            // getInstance cannot build the manager itself because that needs a Context, so init
            // must come first.
            if (instance == null)
                throw new IllegalStateException("Call init() first!");
            return instance;
        }
    }

    public long getRemainingMillis() {
        long cooldown = 0;
        // Worked example: a ticket saved at time T with a cooldown of 3,600,000 ms, and now T +
        // 600,000, leaves 3,000,000 ms. An empty record has timestamp -1, so the result is far
        // below zero and 0 is returned.
        long remaining = state.timestamp + cooldownMillis - NtpTime.currentTime().getTime();
        if (remaining <= 0) {
            // The stored record is wiped once: after clear it counts as empty, so later calls past
            // the cooldown skip the write.
            if (!state.isEmpty()) {
                state.clear();
                state.write(prefs.edit());
                GeometryUtils.commitInBackground(prefs);
            }
        } else {
            cooldown = remaining;
        }
        return cooldown;
    }

    /**
     * Reads the cooldown before the record, so both reflect the latest remote and stored values.
     */
    public void reload() {
        loadCooldown();
        if (state != null) {
            state.read(prefs);
        }
    }

    public void clear() {
        if (state != null) {
            state.clear();
            state.write(prefs.edit());
        }
    }

    public void saveTicket(String code, int count, int limit) {
        state.code = code;
        state.count = count;
        state.limit = limit;
        // Stamping the current NTP time restarts the cooldown from the moment the ticket is saved.
        state.timestamp = NtpTime.currentTime().getTime();
        state.write(prefs.edit());
    }

    /**
     * Restarts the cooldown from now and leaves the stored code, count and limit as they are.
     */
    public void recordTimestamp() {
        state.timestamp = NtpTime.currentTime().getTime();
        state.write(prefs.edit());
    }

    public String getTicketCode() {
        return state.code;
    }

    public int getTicketCount() {
        return state.count;
    }

    public int getTicketLimit() {
        return state.limit;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void loadCooldown() {
        cooldownMillis = remoteConfig.getTicketCooldownMillis();
    }

    private class TicketData {
        public String code;
        public int count;
        public int limit;
        public long timestamp;

        public TicketData(String code, int count, int limit, int timestamp) {
            this.code = code;
            this.count = count;
            this.limit = limit;
            this.timestamp = timestamp;
        }

        public TicketData() {
            this("", -1, -1, -1);
        }

        public void write(SharedPreferences.Editor editor) {
            if (editor != null) {
                editor.putString("PAG86", code);
                editor.putInt("MKFWZ", count);
                editor.putInt("JHRJL", limit);
                editor.putLong("XZ3QI", timestamp);
                editor.apply();
                GeometryUtils.commitInBackground(prefs);
            }
        }

        /**
         * The defaults match the values clear sets, so keys that were never written read back as
         * an empty record.
         */
        public void read(SharedPreferences preferences) {
            if (preferences != null) {
                code = preferences.getString("PAG86", "");
                count = preferences.getInt("MKFWZ", -1);
                limit = preferences.getInt("JHRJL", -1);
                timestamp = preferences.getLong("XZ3QI", -1);
            }
        }

        public void clear() {
            code = "";
            count = -1;
            limit = -1;
            timestamp = -1;
        }

        /**
         * A record is empty when any single field is at its sentinel, not only when all are.
         */
        public boolean isEmpty() {
            return code.equals("") || count == -1 || limit == -1 || timestamp == -1;
        }
    }
}
