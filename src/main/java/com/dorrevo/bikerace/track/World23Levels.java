package com.dorrevo.bikerace.track;

/** The levels of world 23. */
public class World23Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(23);
    }
}
