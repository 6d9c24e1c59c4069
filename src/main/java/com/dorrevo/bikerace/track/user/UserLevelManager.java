/*
 * Holds the user levels from the last UserLevelLoader.load: load hands over its new list through
 * the package-private setLevels, and getLevelCount gives its size, 0 before any load.
 */
package com.dorrevo.bikerace.track.user;

import com.dorrevo.bikerace.track.FloatTable;

import java.util.ArrayList;

/** Keeps the user levels that UserLevelLoader read last. */
public class UserLevelManager
{
    private static final UserLevelManager instance = new UserLevelManager();

    private ArrayList<FloatTable> levels = new ArrayList<FloatTable>();

    public static UserLevelManager getInstance()
    {
        return instance;
    }

    public int getLevelCount()
    {
        return levels.size();
    }

    void setLevels(ArrayList<FloatTable> levels)
    {
        // The list is stored as passed, not copied, so it is the same object that load returned to
        // its caller.
        this.levels = levels;
    }
}
