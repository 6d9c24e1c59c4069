/*
 * Tracks the player's consent answer, starting from the value stored in preferences, and reports
 * it to two kinds of observers. Builder collects them, and build creates a helper and installs it
 * as the one getInstance returns. onActivityStart tells the listeners whether to ask. grantConsent
 * goes through resolve, which stores the answer and notifies every listener. The resolved
 * callbacks are called only on the first answer after UNKNOWN, or at once when they are added
 * after it.
 */
package com.eldatec.libs.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's consent to data processing (ads, analytics). The answer is kept in the app's
 * preferences; until it is given, {@link #shouldAskForConsent()} is true and the libraries that
 * depend on consent (ads) stay off.
 */
public class GDPRHelper {

    public enum ConsentStatus {
        UNKNOWN,
        GRANTED,
        DENIED
    }

    static final String PREFS = "com.eldatec.libs.gdpr";
    static final String KEY_STATUS = "consent_status";

    private static GDPRHelper instance;

    private final SharedPreferences prefs;
    private final List<OnShouldAskForConsentListener> listeners;
    private final List<OnConsentResolvedCallback> resolvedCallbacks;
    private ConsentStatus status;

    private GDPRHelper(Context context, List<OnShouldAskForConsentListener> listeners,
                       List<OnConsentResolvedCallback> resolvedCallbacks) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copies, so adding to the builder after build no longer reaches this helper.
        this.listeners = new ArrayList<>(listeners);
        this.resolvedCallbacks = new ArrayList<>(resolvedCallbacks);
        ConsentStatus stored;
        try {
            // A missing entry reads as UNKNOWN. A stored name that is no constant makes valueOf
            // throw, and that also falls back to UNKNOWN.
            stored = ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            stored = ConsentStatus.UNKNOWN;
        }
        this.status = stored;
    }

    public static synchronized GDPRHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("GDPRHelper.Builder.build() has not been called");
        }
        return instance;
    }

    public synchronized ConsentStatus getConsentStatus() {
        return status;
    }

    /** True while the player has not answered yet. */
    public synchronized boolean shouldAskForConsent() {
        return status == ConsentStatus.UNKNOWN;
    }

    /** Each activity start reminds the listeners whether the question must be shown. */
    public void onActivityStart(Context context) {
        boolean ask = shouldAskForConsent();
        for (OnShouldAskForConsentListener listener : new ArrayList<>(listeners)) {
            listener.shouldAskForConsentUpdated(ask);
        }
    }

    public void grantConsent() {
        resolve(ConsentStatus.GRANTED);
    }

    public synchronized void addOnConsentResolvedCallback(OnConsentResolvedCallback callback) {
        if (callback != null) {
            resolvedCallbacks.add(callback);
            // The callback is kept and, when the answer is already known, called at once. It
            // therefore hears the status whether it is added before or after the answer.
            if (status != ConsentStatus.UNKNOWN) {
                callback.onConsentResolved(status);
            }
        }
    }

    private void resolve(ConsentStatus newStatus) {
        boolean wasUnresolved;
        // The check and the change happen together under the lock, so when two answers race only
        // one of them sees UNKNOWN and fires the callbacks. The observers are called after the
        // lock is released.
        synchronized (this) {
            wasUnresolved = status == ConsentStatus.UNKNOWN;
            status = newStatus;
            prefs.edit().putString(KEY_STATUS, newStatus.name()).apply();
        }
        Logger.log(this, "Consent status: %s", newStatus);
        for (OnShouldAskForConsentListener listener : new ArrayList<>(listeners)) {
            listener.gdprConsentStatusUpdated(newStatus);
            // After any answer the question is no longer needed, so each listener gets false.
            listener.shouldAskForConsentUpdated(false);
        }
        // Only the move away from UNKNOWN reaches the callbacks; answering a second time notifies
        // only the listeners.
        if (wasUnresolved) {
            // The loop runs over a copy because a callback may call addOnConsentResolvedCallback
            // while it runs.
            for (OnConsentResolvedCallback callback : new ArrayList<>(resolvedCallbacks)) {
                callback.onConsentResolved(newStatus);
            }
        }
    }

    public static class Builder {
        private final Context context;
        private final List<OnShouldAskForConsentListener> listeners = new ArrayList<>();
        private final List<OnConsentResolvedCallback> resolvedCallbacks = new ArrayList<>();

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context cannot be null");
            }
            this.context = context;
        }

        public Builder addListener(OnShouldAskForConsentListener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
            return this;
        }

        public Builder addOnConsentResolvedCallback(OnConsentResolvedCallback callback) {
            if (callback != null) {
                resolvedCallbacks.add(callback);
            }
            return this;
        }

        /** Builds the helper and makes it the one {@link #getInstance()} returns. */
        public GDPRHelper build() {
            // Each build makes a new helper that reads the stored status again and replaces any
            // earlier instance, without carrying over the earlier instance's observers.
            GDPRHelper helper = new GDPRHelper(context, listeners, resolvedCallbacks);
            synchronized (GDPRHelper.class) {
                instance = helper;
            }
            return helper;
        }
    }
}
