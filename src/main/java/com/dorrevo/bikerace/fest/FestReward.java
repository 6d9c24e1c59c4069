/*
 * Names a reward that is either a whole bike or one part of a bike. The reward type decides which
 * getters may be called without throwing.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;

public class FestReward {
    private Bike.BikeType bike = null;
    private FestBikePart.PartType part = null;
    private int gemCount = 0;
    private RewardType rewardType;

    FestReward(Bike.BikeType bike) {
        rewardType = RewardType.BIKE;
        this.bike = bike;
    }

    FestReward(Bike.BikeType bike, FestBikePart.PartType part) {
        rewardType = RewardType.PART;
        this.part = part;
        this.bike = bike;
    }

    /**
     * Part rewards also carry their bike, so this works for both BIKE and PART. Any other type
     * throws.
     */
    public Bike.BikeType getBike() {
        if (rewardType == RewardType.BIKE || rewardType == RewardType.PART) {
            return bike;
        } else {
            throw new IllegalStateException();
        }
    }

    public FestBikePart.PartType getPart() {
        if (rewardType == RewardType.PART) {
            return part;
        } else {
            throw new IllegalStateException();
        }
    }

    public RewardType getRewardType() {
        return rewardType;
    }

    public enum RewardType {
        GEMS, PART, BIKE
    }
}
