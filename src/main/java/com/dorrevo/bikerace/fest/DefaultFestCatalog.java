package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;

import java.util.HashMap;

/**
 * The built-in fest bike catalog: one definition per fest bike, used until the server's /items
 * catalog has been read (FestCatalog replaces it then). A bike's tier (1..5) is the leading digit of
 * its server code; it is both rarity and category. Powers come from Bike.traitsByType. Level
 * thresholds and fusion energy grow with the tier.
 */
public class DefaultFestCatalog {

    /** XP needed to reach levels 2..5 of a tier-1 bike; higher tiers multiply these. */
    static final int[] BASE_LEVEL_THRESHOLDS = {10, 30, 60, 100};
    /** Fusion energy a bike gives per level (levels 1..5) at tier 1; higher tiers multiply these. */
    static final int[] BASE_FUSION_ENERGY = {5, 10, 15, 20, 25};

    private static DefaultFestCatalog instance;

    private final HashMap<Bike.BikeType, FestRank.FestDefinition> festMap = new HashMap<>();

    public static synchronized DefaultFestCatalog getInstance() {
        if (instance == null) {
            instance = new DefaultFestCatalog();
        }
        return instance;
    }

    private DefaultFestCatalog() {
        for (Bike.BikeType type : Bike.BikeType.values()) {
            String code = FestLookup.getBikeCode(type);
            if (code == null) continue;
            int tier = tierOf(code);
            int[] thresholds = new int[BASE_LEVEL_THRESHOLDS.length];
            for (int i = 0; i < thresholds.length; i++) thresholds[i] = BASE_LEVEL_THRESHOLDS[i] * tier;
            int[] energy = new int[BASE_FUSION_ENERGY.length];
            for (int i = 0; i < energy.length; i++) energy[i] = BASE_FUSION_ENERGY[i] * tier;
            BikePower[] powers = Bike.traitsByType.get(type);
            festMap.put(type, new FestRank.FestDefinition(displayName(type), type, powers, thresholds, energy, tier, tier));
        }
    }

    /** A readable name from the bike's constant: FEST_REVERSE_GHOST gives "Reverse Ghost". */
    static String displayName(Bike.BikeType type) {
        StringBuilder name = new StringBuilder();
        for (String word : type.name().replaceFirst("^FEST_", "").split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return name.toString();
    }

    /** The tier of a server bike code: "3_R_G" gives 3. */
    static int tierOf(String code) {
        return Character.digit(code.charAt(0), 10);
    }

    /** A copy of the built-in map, so a caller may replace or change its own. */
    public HashMap<Bike.BikeType, FestRank.FestDefinition> getFestMap() {
        return new HashMap<>(festMap);
    }
}
