package com.dorrevo.bikerace.track;

/** The levels of world 1. */
public class TrackFactory
{
    public static FloatTable[] getAllTracks()
    {
        return FloatTable.buildWorld(1);
    }
}
