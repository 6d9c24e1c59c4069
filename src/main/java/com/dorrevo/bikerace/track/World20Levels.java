package com.dorrevo.bikerace.track;

/** The levels of world 20. */
public class World20Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(20);
    }
}
