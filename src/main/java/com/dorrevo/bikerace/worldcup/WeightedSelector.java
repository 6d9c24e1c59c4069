/*
 * Picks a random cup item, with each item's chance proportional to its weight. The weights are a
 * filtered copy of WorldCupPrices.prices that keeps entries whose value lies between minWeight and
 * maxWeight inclusive. That copy is built in the constructor and replaced whenever rebuildWeights
 * is called. pickWeighted can raise the weights of items whose cup matches a bike type while the
 * manager is boosted, then walks the map until the random draw is used up.
 */
package com.dorrevo.bikerace.worldcup;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.clock.NtpTime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

public class WeightedSelector {

	private static final Random random = new Random();
	private Map<CupItemKey, Integer> weights;
	private int minWeight;
	private int maxWeight;
	private int tierCount;
	private int tierIndex;
	private int tierLevel;

	WeightedSelector(int minWeight, int maxWeight, int tierCount, int tierIndex, int tierLevel) {
		this.minWeight = minWeight;
		this.maxWeight = maxWeight;
		this.tierCount = tierCount;
		this.tierIndex = tierIndex;
		this.tierLevel = tierLevel;
		rebuildWeights();
	}

	CupItemKey pickWeighted(BikeType availableBikeType) {
		int totalSum = 0;
		for (Entry<CupItemKey, Integer> weight : weights.entrySet()) {
			totalSum += weight.getValue().intValue();
		}

		CupItemKey[] keys = CupCatalog.getItemsForBike(availableBikeType);
		int catalogSum = 0;
		for (CupItemKey key : keys) {
			Integer w = weights.get(key);
			if (w != null) catalogSum += w.intValue();
		}

		int tier = CupEvents.getTier(NtpTime.currentTime().getTime());
		// Worked example: totalSum 100, catalogSum 20 and tier 2 give 80*2/(100-40) = 160/60 = 2
		// in integer division. Math.max keeps the multiplier at 1 or more.
		int bonus = Math.max((totalSum - catalogSum) * tier / (totalSum - tier * catalogSum), 1);

		// Items of the given bike type are multiplied by the bonus while the manager is boosted
		Iterator<Entry<CupItemKey, Integer>> iter = weights.entrySet().iterator();
		WorldCupManager cupMan = WorldCupManager.getInstance();
		int weightedSum = 0;
		while (iter.hasNext()) {
			Entry<CupItemKey, Integer> entry = iter.next();
			int mult = 1;
			if (entry.getKey().getCup().equals(availableBikeType) && cupMan.isBoosted()) {
				mult = bonus;
			}

			weightedSum += entry.getValue().intValue() * mult;
		}

		// The draw falls in [0, weightedSum), so the weights must sum to more than zero or
		// Random.nextInt throws. The loop below must apply the same multiplier as the summing
		// pass, so each entry's slice lines up with the total. For example, with A=3 and B=1
		// unboosted, draws 0 to 2 return A and draw 3 returns B.
		int next = random.nextInt(weightedSum);
		for (Entry<CupItemKey, Integer> entry : weights.entrySet()) {
			int mult = 1;
			if (entry.getKey().getCup().equals(availableBikeType) && cupMan.isBoosted()) {
				mult = bonus;
			}

			next -= entry.getValue().intValue() * mult;
			if (next < 0) {
				return entry.getKey();
			}
		}
		return null;
	}

	public int getTierIndex() {
		return tierIndex;
	}

	public int getTierCount() {
		return tierCount;
	}

	int getTierLevel() {
		return tierLevel;
	}

	/**
	 * The map is replaced rather than cleared, so getKeys and contains reflect only the latest
	 * rebuild.
	 */
	public void rebuildWeights() {
		weights = new HashMap<>();
		for (Entry<CupItemKey, Integer> entry : WorldCupPrices.prices.entrySet()) {
			if (entry.getValue() >= minWeight && entry.getValue() <= maxWeight)
				weights.put(entry.getKey(), entry.getValue());
		}
	}

	public CupItemKey[] getKeys() {
		return weights.keySet().toArray(new CupItemKey[weights.size()]);
	}

	public boolean contains(CupItemKey key) {
		for (CupItemKey k : weights.keySet()) {
			if (k.equals(key)) return true;
		}
		return false;
	}

}
