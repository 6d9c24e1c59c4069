package com.dorrevo.bikerace.track;

/** The levels of world 5. */
public class World5Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(5);
    }
}
