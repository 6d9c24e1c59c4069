/*
 * Holds the currently configured time-limited event as static state and answers whether it still
 * has a bike the player can get. start creates the single instance under the class lock and copies
 * the event window, bike lists, kind, label and name from AppRemoteConfig into static fields;
 * loadConfig repeats that copy, and hasAvailableItem calls it again on each check. The enabled
 * flag is a separate gate that is checked before any config or clock lookup. getEventItems and the
 * getters read whatever the latest loadConfig stored, so they return null before any load has run.
 */
package com.dorrevo.bikerace.schedule;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.clock.NtpTime;

/**
 * A general representation of an event item, that is valid within a specific
 * interval of time.
 * This class holds all information about when the current item will be
 * enabled.
 */
public class EventSchedule {
    private static EventSchedule instance = null;
    /**
     * Checked first by hasAvailableItem; false by default, so no item is offered until one of the
     * enable methods runs.
     */
    private static boolean enabled = false;
    /**
     * Window bounds in the same units as NtpTime.currentTime().getTime(); a bound of 0 or less
     * means no item is available.
     */
    private static long startTime = 0;
    private static long endTime = 0;
    private static BikeType[] eventBikes = null;
    /**
     * When non-null, this list replaces eventBikes in both hasAvailableItem and getEventItems.
     */
    private static BikeType[] overrideBikes = null;
    private static EventKind eventKind = null;
    private static String eventLabel = null;
    private static String eventName = null;

    public static int getInvalidId() { return -1; }

    private EventSchedule() {

    }
    
    public static void start() {
        synchronized (EventSchedule.class) {
            if (instance == null) {
                instance = new EventSchedule();

            }
            // Runs on every call, not just the first, so calling start again refreshes the cached
            // event from remote config.
            loadConfig();
        }
    }
    
    public static void disable() {
        enabled = false;
    }
    
    public static void enable() {
        enabled = true;
    }

    /**
     * Sets the same flag as enable; there is no separate sale or offer state.
     */
    public static void enableSale() {
        enabled = true;
    }

    public static void enableOffer() {
        enabled = true;
    }

    public static void loadConfig() {
        startTime = AppRemoteConfig.getInstance().getEventStartTime();
        endTime = AppRemoteConfig.getInstance().getEventEndTime();
        eventBikes = AppRemoteConfig.getInstance().getEventBikes();
        overrideBikes = AppRemoteConfig.getInstance().getEventOverrideBikes();
        eventKind = AppRemoteConfig.getInstance().getEventKind();
        eventLabel = AppRemoteConfig.getInstance().getEventLabel();
        eventName = AppRemoteConfig.getInstance().getEventName();
    }

    /**
     * Whether there is an item available in this event.
     */
    public static boolean hasAvailableItem() {
        if (!enabled) {
            return false;
        }
        // Reloaded on each check so a changed remote config takes effect without calling start
        // again.
        loadConfig();
        long time = NtpTime.currentTime().getTime();
        // Bounds are exclusive: with startTime 1000 and endTime 2000, the times 1000 and 2000 both
        // fail and only 1001 to 1999 pass.
        if (
            startTime > 0 &&
            endTime > 0 &&
            time > startTime &&
            time < endTime) {

            if (eventBikes != null || overrideBikes != null) {
                // Only overrideBikes is scanned when it is set, even if none of its bikes is
                // available and eventBikes has some.
                for (BikeType bt : (overrideBikes != null ? overrideBikes : eventBikes)) {
                    if (GameProgress.getInstance().isBikeAvailable(bt)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Gets the items of this event.
     * If eventKind == EventKind.GOOGLE_STARTER_KIT, returns all items.
     * For the other kinds, returns the first available item or null.
     */
    public static BikeType[] getEventItems() {
        BikeType[] result = null;

        // Unlike hasAvailableItem, this does not reload config and does not check the enabled flag
        // or the time window.
        BikeType[] items = overrideBikes != null ? overrideBikes : eventBikes;
        if (eventKind != null) {
            switch (eventKind) {
                case LUNAR_NEW_YEAR:
                case VALENTINES_DAY:
                    // Both holiday kinds return a one-element array holding the first bike
                    // GameProgress reports as available, or null if there is none.
                    if (items == null) {
                        return null;
                    }
                    for (BikeType bt : items) {
                        if (GameProgress.getInstance().isBikeAvailable(bt)) {
                            result = new BikeType[] {bt};
                            break;
                        }
                    }

                    return result;

                case GOOGLE_STARTER_KIT:
                    // Returned as is, with no availability filtering, and may be null.
                    result = items;
                    return result;

                default:
                    return null;
            }
        }

        return null;
    }

    public static String getEventLabel() {
        return eventLabel;
    }
    
    public static EventKind getEventKind() {
        return eventKind;
    }

    public static enum EventKind {
        LUNAR_NEW_YEAR,
        VALENTINES_DAY,
        GOOGLE_STARTER_KIT;
        
        /**
         * Maps an ordinal back to a constant, so 1 gives VALENTINES_DAY; an out-of-range index
         * such as -1 or 3 throws inside values()[n], the exception is swallowed, and the result is
         * null.
         */
        public static EventKind fromOrdinal(int n) {
            EventKind result = null;
            try {
                result = EventKind.values()[n];
            } catch (Exception ex) {};

            return result;
        }
    }
}
