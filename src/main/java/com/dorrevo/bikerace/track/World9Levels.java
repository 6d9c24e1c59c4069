package com.dorrevo.bikerace.track;

/** The levels of world 9. */
public class World9Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(9);
    }
}
