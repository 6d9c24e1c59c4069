package com.dorrevo.bikerace.track;

/** The levels of world 20. */
public class groupNameLabel
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(20);
    }
}
