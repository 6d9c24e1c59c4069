/*
 * Describes one condition as a tagged value, where the type says which single field holds meaning.
 * The static factories set the unused numbers to -1 and the unused references to null. Every
 * getter except getType throws IllegalStateException when the requirement has another type, so
 * callers should switch on getType first.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;

public class FestRequirement {
    private RequirementType type;
    private Bike.BikeType bike;
    private int rarity;
    private int category;
    private BikePower power;

    FestRequirement(RequirementType type,
                    Bike.BikeType bike,
                    int rarity,
                    int category,
                    BikePower power) {
        this.type = type;
        this.bike = bike;
        this.rarity = rarity;
        this.category = category;
        this.power = power;
    }

    public static FestRequirement forBike(Bike.BikeType bike) {
        return new FestRequirement(RequirementType.SPECIFIC_BIKE, bike, -1, -1, null);
    }

    public static FestRequirement forRarity(int rarity) {
        return new FestRequirement(RequirementType.RARITY, null, rarity, -1, null);
    }

    public static FestRequirement forCategory(int category) {
        return new FestRequirement(RequirementType.CATEGORY, null, -1, category, null);
    }

    public static FestRequirement forPower(BikePower power) {
        return new FestRequirement(RequirementType.POWER, null, -1, -1, power);
    }

    /**
     * The type check means the -1 and null values set by the factories are never returned to
     * callers.
     */
    public Bike.BikeType getBike() {
        if (type != RequirementType.SPECIFIC_BIKE) {
            throw new IllegalStateException();
        }
        return bike;
    }

    public RequirementType getType() {
        return type;
    }

    public int getRarity() {
        if (type != RequirementType.RARITY) {
            throw new IllegalStateException();
        }
        return rarity;
    }

    public int getCategory() {
        if (type != RequirementType.CATEGORY) {
            throw new IllegalStateException();
        }
        return category;
    }

    public BikePower getPower() {
        if (type != RequirementType.POWER) {
            throw new IllegalStateException();
        }
        return power;
    }

    public enum RequirementType {
        SPECIFIC_BIKE, RARITY, CATEGORY, POWER
    }
}
