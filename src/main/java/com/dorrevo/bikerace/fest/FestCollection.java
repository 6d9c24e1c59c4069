/*
 * Tracks which bikes the player has collected, as keys of a JSON object saved as a string in
 * private preferences. The constructor loads that object, or starts with an empty one, and
 * markCollected writes the whole object back after each new bike. Counts come from the number of
 * keys. Per-category counts check each bike in the catalog's list for that category.
 */
package com.dorrevo.bikerace.fest;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FestCollection {
    SharedPreferences prefs;
    JSONObject collected;

    public FestCollection(Context context) {
        prefs = context.getSharedPreferences("fcollec", Context.MODE_PRIVATE);
        String collectionStr = prefs.getString("collec", null);
        try {
            if (collectionStr != null) {
                collected = new JSONObject(collectionStr);
            } else {
                collected = new JSONObject();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void markCollected(Bike.BikeType bike) {
        try {
            // isNull is true for an absent key, so only the first collection of a bike writes to
            // storage. Repeat calls do nothing.
            if (collected.isNull(bike.toString())) {
                collected.put(bike.toString(), true);
                prefs.edit().putString("collec", collected.toString()).apply();
                GeometryUtils.commitInBackground(prefs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isCollected(Bike.BikeType bike) {
        return !collected.isNull(bike.toString());
    }

    public int getCollectedCount() {
        return collected.length();
    }

    public int countCollectedInCategory(int cid) {
        int count = 0;
        List<Bike.BikeType> bikes = FestManager.getInstance().getCatalog().getBikesByCategory(cid);
        for (Bike.BikeType bike : bikes) {
            if (isCollected(bike)) {
                count++;
            }
        }
        return count;
    }
}
