package com.dorrevo.bikerace.track;

/** The levels of world 12. */
public class World12Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(12);
    }
}
