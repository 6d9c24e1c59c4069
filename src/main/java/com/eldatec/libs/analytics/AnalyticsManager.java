package com.eldatec.libs.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.topaz.sdk.Platform;
import com.topaz.sdk.TopazSdk;
import com.google.gson.Gson;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.monitoring.Monitoring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * Will act as a wrapper for different analytics implementations so the code doesn't depend on a specific analytics
 * implementation
 * 
 */
public class AnalyticsManager {

	protected static AnalyticsManager instance;
    
    public final static Gson GSON = new Gson();

	private static final String EVENT_SEPARATOR = "<#!E!#>";
	private static final String PREF_PENDING_EVENTS = "pending_events";

    public static final String SHARED_PREFERENCE_TAG = "Analytics";

    private final List<AnalyticsProvider> analyticsProviders;
    private final Set<AnalyticsEventModifier> eventModifiers;
    private final Set<AnalyticsHeaderModifier> headerModifiers;
    private final Set<AnalyticsSessionListener> sessionListeners;
    private final Set<AnalyticsListener> listeners;
    private final Context context;
	private int sessionRefCount;
	private boolean debug;
    private SharedPreferences sharedPrefs;
	private GDPRHelper gdprHelper;

    protected AnalyticsManager(String flurryId, boolean useTopaz, Context context, boolean debug, boolean singleSession, Platform platform, GDPRHelper gdprHelper) {
        // Only the application context is kept, so an Activity passed in is not retained. The
        // preferences and Monitoring use the context exactly as given.
        this.context = context.getApplicationContext();
        analyticsProviders = new ArrayList<>();
        eventModifiers = new LinkedHashSet<>();
        headerModifiers = new LinkedHashSet<>();
        sessionListeners = new LinkedHashSet<>();
        listeners = new LinkedHashSet<>();
        sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE);

        this.gdprHelper = gdprHelper;
        this.debug = debug;
        if(useTopaz) {
            // Providers run in list order: Topaz first, then Flurry.
            analyticsProviders.add(new TopazAnalytics(singleSession, platform));
        }
        // A null gdprHelper fails here with an AssertionFailedError, in every build and not only
        // in debug.
        Assert.assertNotNull("You must set the gdprHelper", gdprHelper);
        if (flurryId != null)
            analyticsProviders.add(new FlurryAnalytics(flurryId, gdprHelper));
        Monitoring.init(context).withDebug(debug).build();
    }

    /**
     * Returns a global instance of the analytics managers
     */
    public static AnalyticsManager getInstance() {
        if (instance != null) {
            return instance;
        }
        // Thrown until Builder.finishInit() has run at least once.
        throw new IllegalArgumentException("You must call init() first");
    }

	/**
	 * Starts a session for every available analytics provider.
	 * Use with the {@link #endSession(Activity)} method.
	 * If this method is called multiple times, it will have no effect until every {@link #startSession(Activity)} call has a corresponding {@link #endSession(Activity)} call
	 * @param activity Activity currently active
	 */
	public synchronized void startSession(Activity activity) {
        // Reference count: only the first start opens the providers, and only the matching last
        // end closes them. Nested activities therefore share one session.
        sessionRefCount++;
        Logger.log(this, "Start session requested; refCount=" + sessionRefCount);
        if (sessionRefCount <= 1) {
            // Providers are started and listeners told before the flush. The count is already
            // above zero, so queued events are sent now instead of being queued again.
            for (AnalyticsProvider provider : analyticsProviders) {
                provider.startSession(activity);
            }
            for (AnalyticsSessionListener listener : sessionListeners) {
				listener.onSessionStarted();
			}
            for (AnalyticsListener listener : listeners) {
				listener.onSessionStarted();
			}
            flushPendingEvents();
            Monitoring.onStart();

            // Runs on every first start, so a session that is closed and reopened subscribes
            // again.
            AnalyticsGDPRSubscriber.subscribe(this, gdprHelper);
        }
    }

    /**
     * Ends a session for every available analytics provider.
     * Only {@link #startSession(Activity)} with a corresponding {@link #endSession(Activity)} method call will actually end the session.
     * @param activity Activity currently active
     */
    public synchronized void endSession(Activity activity) {
        sessionRefCount--;
        Logger.log(this, "End session requested; refCount=" + sessionRefCount);
        // Clamped at zero. An end call with no matching start still ends the providers and
        // notifies the listeners again.
        if (sessionRefCount <= 0) {
            sessionRefCount = 0;
            for (AnalyticsProvider provider : analyticsProviders) {
                provider.endSession(activity);
            }
            for (AnalyticsSessionListener listener : sessionListeners) {
				listener.onSessionEnded();
			}
            for (AnalyticsListener listener : listeners) {
				listener.onSessionEnded();
			}
            Monitoring.onStop();
        }
    }

	/**
	 * Sends an event to every available analytics provider
	 * @param eventName Name of the event to send
	 */
	public void sendEvent(String eventName) {
		sendEvent(eventName, null);
	}

	/**
	 * Sends an event to every available analytics provider
	 * @param eventName Name of the event to send
	 * @param params Map containing the parameters that will be attached to the event
	 */
	public void sendEvent(String eventName, Map<String, String> params) {
		if (eventName == null) {
			Logger.warn(this, "Sending Null event");
			return;
		}
		// Listeners hear about the event even when it is only queued. Events sent again from the
		// flush are reported a second time.
		for (AnalyticsListener listener : listeners) {
			listener.onEventPosted(eventName, params, false);
		}
		sendEventInternal(eventName, params);
	}

	/**
	 * Sends an event to every available analytics provider, just one time
	 * @param eventName Name of the event to send
	 * @return true if the event has been sent or queued, false otherwise
	 */
	public boolean sendEventOnce(String eventName) {
		return sendEventOnce(eventName, null);
	}

	/**
	 * Sends an event to every available analytics provider, just one time
	 * @param eventName Name of the event to send
	 * @param params Map containing the parameters that will be attached to the event
	 * @return true if the event has been sent or queued, false otherwise
	 */
	public boolean sendEventOnce(String eventName, Map<String, String> params) {
		if (eventName == null) {
			Logger.warn(this, "Sending Null event");
			return false;
		}
		for (AnalyticsListener listener : listeners) {
			listener.onEventPosted(eventName, params, true);
		}
		// The sent flag is stored under the event name itself, in the same preferences file as the
		// pending list.
		if (!sharedPrefs.getBoolean(eventName, false)) {
			if (isSessionOpen()) {
				sendEventInternal(eventName, params);
				// The flag is set only once the event is actually sent. A once-event posted twice
				// while no session is open is queued twice. On the flush the first copy sends it
				// and sets the flag, so the second returns false.
				sharedPrefs.edit().putBoolean(eventName, true).apply();
			} else {
				addPendingEvent(eventName, params, true);
			}
			// True means sent or queued, not delivered.
			return true;
		}
		return false;
	}

	private void sendEventInternal(String eventName, Map<String, String> params) {
		if (!isSessionOpen()) {
			addPendingEvent(eventName, params, false);
			return;
		}
		if (params != null) {
			// Entries with an empty name or value are removed from the caller's own map, not from
			// a copy.
			for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				String paramName = entry.getKey();
				String paramValue = entry.getValue();
				if (TextUtils.isEmpty(paramName) || TextUtils.isEmpty(paramValue)) {
					Logger.warn(this, "Send event '%s' - Removing invalid attribute: '%s'='%s'", eventName, paramName, paramValue);
					it.remove();
				}
			}
		}
		try {
			// Modifiers may replace a null map with a new one. Providers receive null only when no
			// modifier exists.
			params = callEventModifiers(eventName, params);
			for (AnalyticsProvider provider : analyticsProviders) {
				provider.sendEvent(eventName, params);
			}
			Logger.log(this, "Event %s - Params: %s", eventName, params);
		} catch (Exception e) {
			// Release builds swallow provider and modifier failures, and the event is then lost.
			// Debug builds rethrow.
			if (debug) { throw e; }
		}
	}

	private Map<String, String> callEventModifiers(String eventName, Map<String, String> params) {
		if (!eventModifiers.isEmpty()) {
			if (params == null) {
				params = new HashMap<>();
			}
			for (AnalyticsEventModifier modifier : eventModifiers) {
				modifier.editParameters(eventName, params);
			}
		}
		return params;
	}

	/**
     * Tracks a screen on every available analytics provider.
     * @param screenName Name of the screen to track.
     */
    public void trackScreen(String screenName) {
		try {
			for (AnalyticsProvider provider : analyticsProviders) {
				provider.trackScreen(screenName);
			}
			Logger.log(this, "Track screen %s", screenName);
		} catch (IllegalStateException e) {
			if (debug) { throw e; }
		}
    }

	private void flushPendingEvents() {
		Event[] pendingEvents = getPendingEvents();
		// Null means nothing was queued. An empty stored string counts as nothing queued too.
		if (pendingEvents != null) {
			Logger.log(this, "Flushing pending events now");
			for (Event event : pendingEvents) {
				if (event.unique) {
					sendEventOnce(event.name, event.params);
				} else {
					sendEvent(event.name, event.params);
				}
			}
			// The list is cleared only after every entry has been sent. An exception thrown
			// mid-loop leaves the whole list to be flushed again on the next start.
			sharedPrefs.edit().remove(PREF_PENDING_EVENTS).apply();
		}
	}

    /**
     * Returns whether you are in debug mode or not
     *
     * @return true if the app is in debug mode
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Adds a event modifier to the event modifiers list
     *
     * @param modifier an object that implements the {@link AnalyticsEventModifier}
     */
    public void addEventModifier(AnalyticsEventModifier modifier) {
		if (modifier == null) {
			if (debug) {
				throw new IllegalArgumentException("The modifier cannot be null");
			}
        } else {
        	eventModifiers.add(modifier);
        }
    }

    /**
     * Removes a event modifier from the list
     */
    public void removeEventModifier(AnalyticsEventModifier modifier) {
    	eventModifiers.remove(modifier);
    }

    /**
     * Returns the live set, not a copy.
     */
    Set<AnalyticsEventModifier> getEventModifiers() {
    	return eventModifiers;
    }

    /**
     * Adds a header modifier to the modifiers list
     *
     * @param modifier an object that implements the {@link AnalyticsHeaderModifier}
     */
    public void addHeaderModifier(AnalyticsHeaderModifier modifier) {
		if (modifier == null) {
			if (debug) {
				throw new IllegalArgumentException("The modifier cannot be null");
			}
        } else {
            headerModifiers.add(modifier);
        }
    }

    /**
     * Removes a header modifier from the header modifier list
     */
    public void removeHeaderModifier(AnalyticsHeaderModifier modifier) {
    	headerModifiers.remove(modifier);
    }

    /**
     * Creates a header using all the defined header modifiers
     */
    public Map<String, String> createHeader() {
        Map<String, String> customHeader = new HashMap<>();
		if (!headerModifiers.isEmpty()) {
	        // In release a failing modifier stops the loop, and the header filled so far is still
	        // returned.
	        try {
	            for (AnalyticsHeaderModifier modifier : headerModifiers) {
	                if (modifier != null) {
	                    modifier.editHeader(customHeader);
	                }
	            }
	        } catch(Exception e) {
				if (debug) { throw e; }
	        }
        }
        return customHeader;
    }

	@Deprecated
    public void addSessionListener(AnalyticsSessionListener listener) {
		if (listener == null) {
			if (debug) {
				throw new IllegalArgumentException("The listener cannot be null");
			}
		} else {
        	sessionListeners.add(listener);
		}
    }

	@Deprecated
    public void removeSessionListener(AnalyticsSessionListener listener) {
    	sessionListeners.remove(listener);
    }

    public void addListener(AnalyticsListener listener) {
		if (listener == null) {
			if (debug) {
                throw new IllegalArgumentException("The listener cannot be null");
			} else {
                // Release builds log and ignore a null listener. Debug builds throw.
                Logger.warn(this, "Tried to add a null analytics listener");
            }
		} else {
        	listeners.add(listener);
		}
    }

    public void removeListener(AnalyticsListener listener) {
    	listeners.remove(listener);
    }

	private boolean isSessionOpen() {
		// Open means at least one start without a matching end.
		return sessionRefCount > 0;
	}

	private void addPendingEvent(String eventName, Map<String, String> params, boolean unique) {
		Logger.warn(this, "Event '%s' will be sent when a session is started - Params: %s", eventName, params);
		Event event = new Event(eventName, params, unique);
		// Each event is stored as JSON and appended with EVENT_SEPARATOR. For the list to split
		// back correctly, no event name or value may contain that separator.
		String gsonEvent = GSON.toJson(event);
		String eventList = sharedPrefs.getString(PREF_PENDING_EVENTS, null);
		// The whole list is rewritten on every append. apply() updates the in-memory copy at once
		// and writes it to disk later.
		if (!TextUtils.isEmpty(eventList)) {
			eventList += EVENT_SEPARATOR + gsonEvent;
		} else {
			eventList = gsonEvent;
		}
		sharedPrefs.edit().putString(PREF_PENDING_EVENTS, eventList).apply();
	}

	private Event[] getPendingEvents() {
		String eventList = sharedPrefs.getString(PREF_PENDING_EVENTS, null);
		Event[] pendingEvents = null;
		if (!TextUtils.isEmpty(eventList)) {
			// split takes a regular expression. The separator contains no characters that are
			// special in a pattern, so it matches literally.
			String[] pendingEventStrings = eventList.split(EVENT_SEPARATOR);
			pendingEvents = new Event[pendingEventStrings.length];
			for (int i = 0; i < pendingEventStrings.length; i++) {
				pendingEvents[i] = GSON.fromJson(pendingEventStrings[i], Event.class);
			}
		}
		return pendingEvents;
	}

	/**
	 * Checks whether it's the first time the user runs the app.
	 * @return true if it is the first time running the app
	 */
	@Deprecated
	public boolean isFirstRun() {
        return AnalyticsInfoRetriever.isFirstRun(context);
	}

	/**
	 * Gets the value of the requested {@link AnalyticsInfo}.
	 * @param info Key of the returned value
	 * @return String containing the requested info. It may be null
	 */
	@Deprecated
	public String getInfo(AnalyticsInfo info) {
		return getInfo(info, null);
	}

	/**
	 * Gets the value of the requested {@link AnalyticsInfo}.
	 * @param info Key of the returned value
	 * @param defaultValue The value that should be returned if there is no info
	 * @return String containing the requested info. It may be null only if no default value is defined
	 */
	@Deprecated
	public String getInfo(AnalyticsInfo info, String defaultValue) {
		if (info == AnalyticsInfo.IS_FRESH_INSTALL) {
			// Answered as "true" or "false", without asking the SDK.
			return String.valueOf(isFirstRun());
		}
		String value = TopazSdk.getInfo(info.name());
		// An empty SDK answer is treated like a missing one and falls back to defaultValue.
		return !TextUtils.isEmpty(value) ? value : defaultValue;
	}

	/**
     * Creates a builder for an analytics manager with all the data provided by the sub methods.
     *
     * @param context the current Context
     * @param gdprHelper the GDPR helper, which must not be null
     */
    public static Builder init(Context context, GDPRHelper gdprHelper) {
        return new Builder(context, gdprHelper);
    }

    public static class Builder {

		private boolean useTopaz;
		private String flurryId;
        private Context context;
        private boolean isDebug;
        private boolean singleActivity;
        private Set<AnalyticsEventModifier> eventModifiers;
        private Set<AnalyticsHeaderModifier> headerModifiers;
        private Platform platform;
		private GDPRHelper gdprHelper;

		protected Builder(Context context, GDPRHelper gdprHelper) {
            super();
            this.context = context;
            // These are plain HashSets, so modifiers added through the builder reach the manager
            // in no fixed order. Modifiers added later with addEventModifier keep insertion order.
            this.eventModifiers = new HashSet<>();
            this.headerModifiers = new HashSet<>();
            // Defaults to Platform.GOOGLE when withPlatform is never called.
            this.platform = Platform.GOOGLE;
			this.gdprHelper = gdprHelper;
        }

        /**
         * Used if you want to use the {@link TopazAnalytics} to track information
         * @param useTopaz Ignored; Topaz is always enabled by this call
         * @param singleActivity If true, it will be a session per app, if false it will be a session per activity.
         */
		@Deprecated
        public Builder withTopaz(boolean useTopaz, boolean singleActivity) {
			return withTopaz(singleActivity);

        }

		public Builder withTopaz(boolean singleActivity) {
			this.useTopaz = true;
			this.singleActivity = singleActivity;
			return this;
		}

        /**
         * Used if you want to use the {@link FlurryAnalytics} to track information
         * @param flurryId the Flurry id. You may not pass a FlurryId if you don't want to send the information to Flurry.
         */
        public Builder withFlurry(String flurryId) {
            this.flurryId = flurryId;
            return this;
        }

		/**
		 * Has no effect.
		 */
        public Builder withGoogleAnalytics(String googleId) {
            return this;
        }

        /**
         * Has no effect.
         */
        @Deprecated
        public Builder withRetention(int[] retentionDays) {
            return this;
        }

        /**
         * Activates the debug logging of the libraries
         */
        public Builder withDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        /**
         * Adds a event modifier
         */
        public Builder withModifier(AnalyticsEventModifier modifier) {
            this.eventModifiers.add(modifier);
            return this;
        }

        /**
         * Adds a header modifier
         */
        public Builder withModifier(AnalyticsHeaderModifier modifier) {
            this.headerModifiers.add(modifier);
            return this;
        }

        public Builder withPlatform(Platform platform) {
            if (platform != null) {
				this.platform = platform;
			} else if (isDebug) {
				throw new IllegalArgumentException("Platform cannot be null");
			}
            return this;
        }

        /**
         * Returns the newly created {@link AnalyticsManager} with all the values set
         */
        public AnalyticsManager finishInit() {
        	// Every call replaces the global instance. Modifiers go through the add methods, so in
        	// debug a null modifier makes this call throw.
        	instance = new AnalyticsManager(flurryId, useTopaz, context, isDebug, singleActivity, platform, gdprHelper);
            for (AnalyticsEventModifier modifier : eventModifiers) {
                instance.addEventModifier(modifier);
            }
            for (AnalyticsHeaderModifier headerModifier : headerModifiers) {
                instance.addHeaderModifier(headerModifier);
            }
            return instance;
        }
    }
}
