package com.dorrevo.bikerace.track;

/** The levels of world 3. */
public class World3Levels
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(3);
    }
}
