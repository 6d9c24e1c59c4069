package com.dorrevo.bikerace.track;

/** The levels of world 10. */
public class World10Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(10);
    }
}
