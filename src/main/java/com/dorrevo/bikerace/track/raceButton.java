package com.dorrevo.bikerace.track;

/** The levels of world 5. */
public class raceButton
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(5);
    }
}
