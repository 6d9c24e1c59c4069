package com.dorrevo.bikerace.track;

/** The levels of world 6. */
public class World6Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(6);
    }
}
