package com.dorrevo.bikerace.track;

/** The levels of world 22. */
public class seasonPositionLabel
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(22);
    }
}
