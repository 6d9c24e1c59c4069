/*
 * Process-wide static flags and a timestamp that decide when a refresh is due; markRefreshed
 * stores the current time and clears expired.
 */
package com.dorrevo.bikerace;

import java.util.Date;

public class RefreshTimer {
    
    private static boolean expired = false;
    private static boolean enabled = true;
    private static long lastRefreshTime = 0;
    
    // if expired and 10 minutes have elapsed, time for a refresh
    public static boolean isRefreshDue() {
        // The time test is strict, so exactly 600000 ms after markRefreshed is not yet due.
        return expired && ((new Date().getTime()) > lastRefreshTime + 60*10*1000);
    }
    
    public static void markRefreshed() {
        lastRefreshTime = (new Date()).getTime();
        expired = false;
    }
    
    public static void enable() {
        enabled = true;
    }
    
    public static boolean isEnabled() {
        return enabled;
    }
}
