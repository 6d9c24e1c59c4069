package com.dorrevo.bikerace.track;

/** The levels of world 25. */
public class ApiCallback
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(25);
    }
}
