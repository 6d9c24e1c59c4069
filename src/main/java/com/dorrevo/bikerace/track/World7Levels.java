package com.dorrevo.bikerace.track;

/** The levels of world 7. */
public class World7Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(7);
    }
}
