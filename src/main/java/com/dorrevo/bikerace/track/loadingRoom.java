package com.dorrevo.bikerace.track;

/** The levels of world 8. */
public class loadingRoom
{
    public static FloatTable[] getLevels()
    {
        return FloatTable.buildWorld(8);
    }
}
