package com.dorrevo.bikerace.track;

/** The levels of world 6. */
public class watchButton
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(6);
    }
}
