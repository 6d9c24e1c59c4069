package com.dorrevo.bikerace.track;

/** The levels of world 21. */
public class World21Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(21);
    }
}
