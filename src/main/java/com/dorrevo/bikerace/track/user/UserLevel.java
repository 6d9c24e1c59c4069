package com.dorrevo.bikerace.track.user;

import com.dorrevo.bikerace.track.FloatTable;
import com.dorrevo.bikerace.track.Level;

import java.util.ArrayList;

/** World 999: the levels that the player keeps on the device. */
public class UserLevel extends Level
{
    public UserLevel(ArrayList<FloatTable> levels, int textureRes, int secondTextureRes)
    {
        super(999, levels, textureRes, secondTextureRes);
    }
}
