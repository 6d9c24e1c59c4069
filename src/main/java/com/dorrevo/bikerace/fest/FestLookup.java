/*
 * Static lookup tables that turn the string codes found in fest data into client enums: bike codes
 * to bike types and back, power labels, part slot names, challenge sources, present kinds and
 * requirement filter names. Each table is filled once in a static initializer and wrapped with
 * Collections.unmodifiableMap. Each getter is a plain map get, which returns null for an unknown
 * or null key. The reverse bike table is built from the forward one, so its static block depends
 * on Java running static initializers in source order.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*package*/ class FestLookup {

    private static final Map<String, Bike.BikeType> bikeTypesByCode;
    static {
        HashMap<String, Bike.BikeType> btypes = new HashMap<String, Bike.BikeType>();

        btypes.put("1_I", Bike.BikeType.FEST_COMMON1);
        btypes.put("1_R", Bike.BikeType.FEST_PRE_REVERSE);
        btypes.put("1_C", Bike.BikeType.FEST_PRE_UNBREAKABLE);
        btypes.put("1_A", Bike.BikeType.FEST_PRE_ACROBATIC);
        btypes.put("1_H", Bike.BikeType.FEST_PRE_HOG);
        btypes.put("1_T", Bike.BikeType.FEST_PRE_ALLWHEEL);
        btypes.put("1_G", Bike.BikeType.FEST_PRE_GHOST);
        btypes.put("1_E", Bike.BikeType.FEST_PRE_EXTRACHANCE);
        btypes.put("1_S", Bike.BikeType.FEST_PRE_TURBO);

        btypes.put("2_I", Bike.BikeType.FEST_COMMON2);
        btypes.put("2_R", Bike.BikeType.FEST_REVERSE);
        btypes.put("2_C", Bike.BikeType.FEST_UNBREAKABLE);
        btypes.put("2_A", Bike.BikeType.FEST_ACROBATIC);
        btypes.put("2_H", Bike.BikeType.FEST_HOG);
        btypes.put("2_T", Bike.BikeType.FEST_ALLWHEEL);
        btypes.put("2_G", Bike.BikeType.FEST_GHOST);
        btypes.put("2_E", Bike.BikeType.FEST_EXTRACHANCE);
        btypes.put("2_S", Bike.BikeType.FEST_TURBO);

        btypes.put("3_I", Bike.BikeType.FEST_COMMON3);
        btypes.put("3_A_S", Bike.BikeType.FEST_ACROBATIC_TURBO);
        btypes.put("3_R_G", Bike.BikeType.FEST_REVERSE_GHOST);
        btypes.put("3_C_A", Bike.BikeType.FEST_UNBREAKABLE_ACROBATIC);
        btypes.put("3_A_H", Bike.BikeType.FEST_ACROBATIC_HOG);
        btypes.put("3_H_E", Bike.BikeType.FEST_HOG_EXTRACHANCE);
        btypes.put("3_H_T", Bike.BikeType.FEST_HOG_ALLWHEEL);
        btypes.put("3_R_C", Bike.BikeType.FEST_REVERSE_UNBREAKABLE);
        btypes.put("3_T_S", Bike.BikeType.FEST_ALLWHEEL_TURBO);

        btypes.put("4_I", Bike.BikeType.FEST_COMMON4);
        btypes.put("4_C_A_H", Bike.BikeType.FEST_UNBREAKABLE_ACROBATIC_HOG);
        btypes.put("4_H_T_E", Bike.BikeType.FEST_HOG_ALLWHEEL_EXTRA_CHANCE);
        btypes.put("4_H_T_S", Bike.BikeType.FEST_HOG_ALLWHEEL_TURBO);
        btypes.put("4_R_A_G", Bike.BikeType.FEST_REVERSE_ACROBATIC_GHOST);
        btypes.put("4_R_C_A", Bike.BikeType.FEST_REVERSE_UNBREAKABLE_ACROBATIC);
        btypes.put("4_R_G_S", Bike.BikeType.FEST_REVERSE_GHOST_TURBO);

        btypes.put("5_H_T_E_S", Bike.BikeType.FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO);
        btypes.put("5_R_A_G_S", Bike.BikeType.FEST_REVERSE_ACROBATIC_GHOST_TURBO);
        btypes.put("5_R_C_A_H", Bike.BikeType.FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG);

        bikeTypesByCode = Collections.unmodifiableMap(btypes);
    }

    /**
     * Matching is exact, so a code with its letters in another order, such as "3_G_R", returns
     * null; FestMachine.parseBike passes that null on, and the spin then counts as empty.
     */
    public static Bike.BikeType getBikeType(String bikeCode) {
        return bikeTypesByCode.get(bikeCode);
    }

    /**
     * Built by inverting bikeTypesByCode. Each type in that table has exactly one code, so the
     * inversion is one-to-one; if a type were added twice, the code kept would depend on HashMap
     * iteration order.
     */
    private static final Map<Bike.BikeType, String> codesByBikeType;
    static {
        HashMap<Bike.BikeType, String> btypes = new HashMap<Bike.BikeType, String>();
        // This block must stay below the one that fills bikeTypesByCode; otherwise the field would
        // still be null here and class initialization would fail with a NullPointerException.
        for (String bikeCode: bikeTypesByCode.keySet()) {
            btypes.put(bikeTypesByCode.get(bikeCode), bikeCode);
        }

        codesByBikeType = Collections.unmodifiableMap(btypes);
    }

    /**
     * Returns null for any bike type that has no fest code.
     */
    public static String getBikeCode(Bike.BikeType bikeType) {
        return codesByBikeType.get(bikeType);
    }

    private static final Map<String, BikePower> powersByName;
    static {
        // Only eight labels are listed: BikePower.LOWGRAVITY has none, so getPower can never
        // return it.
        HashMap<String, BikePower> ups = new HashMap<String, BikePower>();
        ups.put("BikePowerAcrobatic", BikePower.ACROBATIC);
        ups.put("BikePowerAllWheel", BikePower.ALLWHEEL);
        ups.put("BikePowerExtraChance", BikePower.EXTRACHANCE);
        ups.put("BikePowerGhost", BikePower.GHOST);
        ups.put("BikePowerHog", BikePower.HOG);
        ups.put("BikePowerReverse", BikePower.REVERSE);
        ups.put("BikePowerTurbo", BikePower.TURBO);
        ups.put("BikePowerUnbreakable", BikePower.UNBREAKABLE);

        powersByName = Collections.unmodifiableMap(ups);
    }

    /**
     * FestMachine.parseNews calls this for POWER news; an unknown label gives null, and
     * News.ofPower stores that null as it is.
     */
    public static BikePower getPower(String powerLabel) {
        return powersByName.get(powerLabel);
    }

    private static final Map<String, FestBikePart.PartType> partTypesByName;
    static  {
        // Keys are lowercase and matching is case-sensitive, so "Helmet" returns null.
        HashMap<String, FestBikePart.PartType> pts = new HashMap<String, FestBikePart.PartType>();
        pts.put("helmet", FestBikePart.PartType.HELMET);
        pts.put("suit", FestBikePart.PartType.SUIT);
        pts.put("back", FestBikePart.PartType.BACK);
        pts.put("front", FestBikePart.PartType.FRONT);

        partTypesByName = Collections.unmodifiableMap(pts);
    }

    public static FestBikePart.PartType getPartType(String partTypeName) {
        return partTypesByName.get(partTypeName);
    }

    private static final Map<String, FestChallenge.ChallengeType> sourceTypesByName;
    static {
        HashMap<String, FestChallenge.ChallengeType> sts = new HashMap<String, FestChallenge.ChallengeType>();
        // Only these two source names are known; any other source name returns null.
        sts.put("vendor_lib", FestChallenge.ChallengeType.REGULAR);
        sts.put("user_created", FestChallenge.ChallengeType.USER_CREATED);

        sourceTypesByName = Collections.unmodifiableMap(sts);
    }

    public static FestChallenge.ChallengeType getSourceType(String sourceName) {
        return sourceTypesByName.get(sourceName);
    }

    private static final Map<String, FestReward.RewardType> presentKindsByName;
    static {
        // These are the same two strings that FestMachine compares against the "type" field of a
        // spin's present_item.
        HashMap<String, FestReward.RewardType> pks = new HashMap<String, FestReward.RewardType>();
        pks.put("bike", FestReward.RewardType.BIKE);
        pks.put("part", FestReward.RewardType.PART);

        presentKindsByName = Collections.unmodifiableMap(pks);
    }

    public static FestReward.RewardType getPresentKind(String presentKindName) {
        return presentKindsByName.get(presentKindName);
    }

    private static final Map<String, FestRequirement.RequirementType> newsFiltersByName;
    static {
        // Keys are filter field names: "descriptor" maps to SPECIFIC_BIKE, the two min_ keys map
        // to RARITY and CATEGORY, and "powers" maps to POWER; any other name returns null.
        HashMap<String, FestRequirement.RequirementType> nts = new HashMap<String, FestRequirement.RequirementType>();
        nts.put("descriptor", FestRequirement.RequirementType.SPECIFIC_BIKE);
        nts.put("min_rarity", FestRequirement.RequirementType.RARITY);
        nts.put("min_category", FestRequirement.RequirementType.CATEGORY);
        nts.put("powers", FestRequirement.RequirementType.POWER);

        newsFiltersByName = Collections.unmodifiableMap(nts);
    }

    public static FestRequirement.RequirementType getNewsFilter(String newsFilterValue) {
        return newsFiltersByName.get(newsFilterValue);
    }
}
