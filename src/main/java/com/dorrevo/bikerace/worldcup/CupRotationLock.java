package com.dorrevo.bikerace.worldcup;

/**
 * Times at which the cup rotation is held on one cup: during the remote July 4th event the
 * scheduler keeps the USA cup, whatever period it is.
 */
final class CupRotationLock
{
    private CupRotationLock()
    {
    }

    static boolean isLockedTime(long time)
    {
        return CupEvents.isSpecialEventTime(time, CupEvents.configOrNull());
    }
}
