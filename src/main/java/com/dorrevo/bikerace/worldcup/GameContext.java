package com.dorrevo.bikerace.worldcup;

import com.dorrevo.bikerace.AppRemoteConfig;

/**
 * Times at which the cup rotation is held on one cup: during the remote July 4th event the
 * scheduler keeps the USA cup, whatever period it is.
 */
final class GameContext
{
    private GameContext()
    {
    }

    static boolean isLockedTime(long time)
    {
        try
        {
            return CupEvents.isSpecialEventTime(time, AppRemoteConfig.getInstance());
        }
        catch (IllegalStateException notInitialised)
        {
            return false;
        }
    }
}
