/*
 * Holds bike definitions and their parts, looked up by bike type or by string ids that FestLookup
 * translates. Before any load, the bike map comes from the default catalog and the part map is
 * empty, so part lookups return null. Data arrives either from the network through load, which
 * passes the response body to parseJson, or from a stored string through loadFromJson. parseJson
 * builds fresh maps and swaps them in only after every item has been read. A malformed response
 * therefore leaves the previous contents in place, and loaded stays false if it was false.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bike and part definitions keyed by BikeType. The bike map starts from DefaultFestCatalog, and a
 * successful parse replaces both maps with server data.
 */
public class FestCatalog {
    private ApiClient loader;
    private HashMap<Bike.BikeType, FestRank.FestDefinition> bikesById = new HashMap<>();
    private HashMap<Bike.BikeType, FestBikePart[]> partsByBike = new HashMap<>();
    private boolean loaded = false;

    FestCatalog(ApiClient loader) {
        this.loader = loader;
        this.bikesById = DefaultFestCatalog.getInstance().getFestMap();
    }

    /**
     * Returns null for a bike type that has no definition.
     */
    public FestRank.FestDefinition getBikeInfo(Bike.BikeType type) {
        return bikesById.get(type);
    }

    public FestRank.FestDefinition getBikeInfoById(String bikeId) {
        return bikesById.get(FestLookup.getBikeType(bikeId));
    }

    public FestBikePart findPart(String name, String bikeId, String partId) {
        return findPartOfBike(name, FestLookup.getBikeType(bikeId), FestLookup.getPartType(partId));
    }

    /**
     * Returns the first part of the bike whose definition matches the type, passed through
     * withName. Returns null when the bike has no parts, the type is null, or nothing matches.
     */
    public FestBikePart findPartOfBike(String name, Bike.BikeType bike, FestBikePart.PartType type) {
        FestBikePart[] parts = getPartsOfBike(bike);
        if (parts == null || type == null) {
            return null;
        }

        FestBikePart result = null;
        // The result check ends the scan at the first match, so a second part of the same type for
        // that bike is never reached.
        for (int i = 0; i < parts.length && result == null; i++) {
            if (parts[i].getDefinition() == type) {
                result = parts[i].withName(name);
            }
        }

        return result;
    }

    public FestBikePart[] getPartsOfBike(Bike.BikeType type) {
        return partsByBike.get(type);
    }

    /**
     * The given category is compared against each definition's getCategory(). Order follows HashMap
     * iteration, which is unspecified.
     */
    public List<Bike.BikeType> getBikesByCategory(int category) {
        ArrayList<Bike.BikeType> retval = new ArrayList<>();
        for (FestRank.FestDefinition definition : bikesById.values()) {
            if (definition.getCategory() == category) {
                retval.add(definition.getBike());
            }
        }
        return retval;
    }

    /**
     * Uses the same unspecified HashMap order as getBikesByCategory.
     */
    public List<Bike.BikeType> getAllBikes() {
        ArrayList<Bike.BikeType> retval = new ArrayList<>();
        for (FestRank.FestDefinition definition : bikesById.values()) {
            retval.add(definition.getBike());
        }
        return retval;
    }

    public void load(final CatalogCallback callback) {

        // The handlers only report to the callback, which may be null. Server errors and thrown
        // exceptions both end in onError.
        loader.get(FestEndpoints.ItemEndpoints.itemsPath(), 600000L, 200, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    parseJson(result);
                    GameProgress.getInstance().setPlayerName(result);
                    if(callback != null)
                        callback.onSuccess();

                } catch (Exception e) {
                    if (BuildFlags.isDebug()) {
                        e.printStackTrace();
                    }
                    if(callback != null)
                        callback.onError();
                }

            }

            // A cached answer reports success without parsing anything, so the maps stay as they
            // are.
            @Override
            public void onCached() {
                try {
                    if(callback != null)
                        callback.onSuccess();

                } catch (Exception e) {
                    if (BuildFlags.isDebug()) {
                        e.printStackTrace();
                    }
                    if(callback != null)
                        callback.onError();
                }

            }

            @Override
            public void onError(int statusCode, String errorMessage, String additionalErrorInfo) {
                if(callback != null) callback.onError();
            }

            @Override
            public void onException(Throwable exception) {
                if(callback != null) callback.onError();
            }
        }, this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns false without touching the maps when the string is null or empty, or when parsing
     * throws. Debug builds print the exception.
     */
    public boolean loadFromJson(String result) {
        boolean success = false;
        if (result != null && !result.equals("")) {
            try {
                parseJson(result);
                success = true;
            } catch (Exception e) {
                if (BuildFlags.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Every item needs descriptor.type, descriptor.bike_id, metadata.rarity and metadata.category.
     * A missing key throws JSONException and aborts the whole parse.
     */
    private void parseJson(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        HashMap<Bike.BikeType, FestRank.FestDefinition> newBikes = new HashMap<>();
        HashMap<Bike.BikeType, ArrayList<FestBikePart>> newParts = new HashMap<>();

        JSONArray allItems = json.getJSONArray("items");
        for (int i = 0; i < allItems.length(); i++) {
            JSONObject item = allItems.getJSONObject(i);
            JSONObject descriptor = item.getJSONObject("descriptor");
            JSONObject metadata = item.getJSONObject("metadata");

            String type = descriptor.getString("type");
            Bike.BikeType bike = FestLookup.getBikeType(descriptor.getString("bike_id"));
            int rarity = metadata.getInt("rarity");
            int category = metadata.getInt("category");
            // Bike items also need both xp arrays and bike_name. The powers array is optional, and
            // powers stays null when it is absent. A later item for the same bike type replaces an
            // earlier one.
            if ("bike".equals(type)) {
                JSONArray levelUpThresholdJson = metadata.getJSONArray("xp_level_threshold");
                int[] levelUpThresholds = new int[levelUpThresholdJson.length()];
                for (int idx = 0; idx < levelUpThresholdJson.length(); idx++) {
                    levelUpThresholds[idx] = levelUpThresholdJson.getInt(idx);
                }

                JSONArray fusionEnergyScaleJson = metadata.getJSONArray("xp_fusion_energy_scale");
                int[] fusionEnergyScale = new int[fusionEnergyScaleJson.length()];
                for (int idx = 0; idx < fusionEnergyScaleJson.length(); idx++) {
                    fusionEnergyScale[idx] = fusionEnergyScaleJson.getInt(idx);
                }

                JSONArray powersJson = metadata.optJSONArray("powers");
                BikePower[] powers = null;
                if (powersJson != null) {
                    powers = new BikePower[powersJson.length()];
                    for (int idx = 0; idx < powersJson.length(); idx++) {
                        powers[idx] = FestLookup.getPower(powersJson.getString(idx));
                    }
                }

                String name = metadata.getString("bike_name");
                newBikes.put(bike,
                        new FestRank.FestDefinition(name, bike, powers, levelUpThresholds, fusionEnergyScale, rarity, category));
            } else if ("part".equals(type)) {
                FestBikePart.PartType partType = FestLookup.getPartType(descriptor.getString("part_id"));
                int fusionEnergy = metadata.getInt("xp_fusion_energy");
                if (newParts.get(bike) == null) {
                    newParts.put(bike, new ArrayList<FestBikePart>());
                }
                newParts.get(bike).add(new FestBikePart(bike, partType, fusionEnergy, rarity, category));
            }
        }

        // The bike map is replaced outright, so default entries that are missing from the response
        // disappear.
        bikesById = newBikes;
        // Unlike the bike map, the part map is cleared and refilled in place.
        partsByBike.clear();
        for (Map.Entry<Bike.BikeType, ArrayList<FestBikePart>> entry : newParts.entrySet()) {
            FestBikePart[] items = entry.getValue().toArray(new FestBikePart[0]);
            partsByBike.put(entry.getKey(), items);
        }

        // This is set only after both maps hold the new data.
        loaded = true;
    }

    public interface CatalogCallback {
        void onSuccess();
        void onError();
    }
}
