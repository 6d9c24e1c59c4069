package com.dorrevo.bikerace.track;

/** The levels of world 16. */
public class World16Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(16);
    }
}
