/*
 * Orders and filters the player's fest bike ranks and parts. Two comparators put the highest
 * category and rarity first. The filter helpers start from the profile's bike slots, split them by
 * whether a subscribed tournament holds them, then narrow the result by each requirement rule in
 * turn. The split and the filters read FestManager's singleton, so init must have run, and each
 * filter changes and returns the list it receives.
 */
package com.dorrevo.bikerace.fest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import com.dorrevo.bikerace.Bike;

public class FestSorter {
	
	/**
	 * Sorts descending by category, then rarity, then bike ordinal, then PartType ordinal.
	 * name and level are ignored, and the stable sort keeps ties in input order.
	 */
	private static final Comparator<FestBikePart> partComparator = new Comparator<FestBikePart>(){
		@Override
		public int compare(FestBikePart leftPart, FestBikePart rightPart) {
			return comparePart(leftPart, rightPart);
		}
		public int comparePart(FestBikePart a, FestBikePart b) {
			// Every branch below assigns result, so this starting value is never returned.
			int result = -1;
			int aCategory = a.getCategory();
			int bCategory = b.getCategory();
			int aRarity = a.getRarity();
			int bRarity = b.getRarity();
	
			if (aCategory > bCategory) {
				result = -1;
			} else if (aCategory < bCategory) {
				result = 1;
			} else if (aRarity > bRarity) {
				result = -1;
			} else if (aRarity < bRarity) {
				result = 1;
			} else {
				// Ordinals follow enum declaration order, so reordering BikeType or PartType
				// changes the sort.
				int aBike = a.getBike().ordinal();
				int bBike = b.getBike().ordinal();
				if (aBike > bBike) {
					result = -1;
				} else if (aBike < bBike) {
					result = 1;
				} else {
					int aDefinition = a.getDefinition().ordinal();
					int bDefinition = b.getDefinition().ordinal();
					if (aDefinition > bDefinition) {
						result = -1;
					} else if (aDefinition < bDefinition) {
						result = 1;
					} else {
						result = 0;
					}
				}
			}
	
			return result;
		}
	};

	/**
	 * Sorts descending by category, rarity and bike ordinal, then by level.
	 * Raw points never decide the order.
	 */
	private static final Comparator<FestRank> definitionComparator = new Comparator<FestRank>(){
		@Override
		public int compare(FestRank leftDefinition, FestRank rightDefinition) {
			return compareDefinition(leftDefinition, rightDefinition);
		}
		public int compareDefinition(FestRank a, FestRank b) {
			int result = -1;
			int aBike = a.getBike().ordinal();
			int bBike = b.getBike().ordinal();
			
			// Level comes from points through the definition's thresholds, so two ranks with
			// different points but the same level tie on this key.
			int aLevel = a.getLevel();
			int bLevel = b.getLevel();

			int aCategory = a.getCategory();
			int bCategory = b.getCategory();
			int aRarity = a.getRarity();
			int bRarity = b.getRarity();
	
			if (aCategory > bCategory) {
				result = -1;
			} else if (aCategory < bCategory) {
				result = 1;
			} else if (aRarity > bRarity) {
				result = -1;
			} else if (aRarity < bRarity) {
				result = 1;
			} else if (aBike > bBike) {
				result = -1;
			} else if (aBike < bBike) {
				result = 1;
			} else if (aLevel > bLevel) {
				result = -1;
			} else if (aLevel < bLevel) {
				result = 1;
			} else {
				result = 0;
			}
	
			return result;
		}
	};
	
	/**
	 * Collections.sort is stable, so ranks equal on every key keep their list order.
	 */
	public static void sortDefinitions(java.util.List<FestRank> list){ Collections.sort(list, definitionComparator); }	
	public static void sortParts(java.util.List<FestBikePart> list){ Collections.sort(list, partComparator); }
	
	/**
	 * Applies the rules to the ranks that no subscribed tournament holds.
	 */
	public static ArrayList<FestRank> filterDefinitions(FestRequirement[] rules){
		return applyFilters(rules, unsubscribedDefinitions());
	}
	/**
	 * Applies the rules to the ranks held by subscribed tournaments instead.
	 */
	public static ArrayList<FestRank> filterDefinitionsByRules(FestRequirement[] rules){
		return applyFilters(rules, subscribedDefinitions());
	}
	/**
	 * Filters run in rule order and shrink the list in place. RARITY and CATEGORY both keep ranks
	 * with category at least the value. Empty rules return the list unchanged.
	 */
	private static ArrayList<FestRank> applyFilters(FestRequirement[] rules, ArrayList<FestRank> res){
		for(int i = 0; i < rules.length; ++i) switch(rules[i].getType()){
			case SPECIFIC_BIKE: res = removeOtherBikes(res, rules[i].getBike()); break;
			case RARITY: res = removeBelowCategory(res, rules[i].getRarity()); break;
			case CATEGORY: res = removeBelowCategory(res, rules[i].getCategory()); break;
			// A POWER rule checks a single power, wrapped in a one-element array.
			case POWER: res = removeWithoutEffects(res, new BikePower[] { rules[i].getPower() }); break;
		}
		return res;
	}
	public static ArrayList<FestRank> unsubscribedDefinitions(){ return splitBySubscription(FestManager.getInstance().getPlayerProfile().getBikeSlots(), true); }
	public static ArrayList<FestRank> subscribedDefinitions(){ return splitBySubscription(FestManager.getInstance().getPlayerProfile().getBikeSlots(), false); }
	/**
	 * Copies the slots, collects each subscribed tournament's non-null detail rank, and removes
	 * those ranks from the copy. invertSubscription true returns the rest, and false returns the
	 * subscribed ranks themselves, which need not be among the slots.
	 */
	private static ArrayList<FestRank> splitBySubscription(ArrayList<FestRank> res, boolean invertSubscription){
		ArrayList<FestRank> unsubscribed = new ArrayList<FestRank>(res);
		ArrayList<FestRank> subscribed = new ArrayList<FestRank>();
		TournamentManager tournaments = FestManager.getInstance().getTournamentsManager();
		FestData[] subscribedDatas = tournaments.getSubscribed();
		for(int i = 0; i < subscribedDatas.length; ++i){
			FestRank subscribedSlot = subscribedDatas[i].getDetail();
			if(subscribedSlot != null)
				subscribed.add(subscribedSlot);
		}
		// removeAll matches with equals, which FestRank does not override, so a slot is dropped
		// only when a tournament holds the same object.
		unsubscribed.removeAll(subscribed);

		if(invertSubscription)
			res = unsubscribed;
		else
			res = subscribed;

		return res;
	}

	/**
	 * Removes every rank missing at least one of the given powers; a definition with null effects
	 * counts as having none and is removed.
	 */
	private static ArrayList<FestRank> removeWithoutEffects(ArrayList<FestRank> res, BikePower[] effects){
		ArrayList<FestRank> notHasThese = new ArrayList<FestRank>();
		for (FestRank curBike : res){
			for (BikePower curEffect : effects){
				BikePower[] powers = curBike.getDefinition().getEffects();
				boolean containsEffect = false;
				if(powers != null)
					for (BikePower power : powers)
						if (power == curEffect)
							containsEffect = true;
				if(!containsEffect){
					notHasThese.add(curBike);
					break;
				}
			}
		}
		// Removals are collected first and applied after the loop, since removing inside the
		// for-each would throw ConcurrentModificationException.
		res.removeAll(notHasThese);
		return res;
	}
	
	/**
	 * Keeps only ranks on forceBike, compared by enum identity.
	 */
	private static ArrayList<FestRank> removeOtherBikes(ArrayList<FestRank> defs, Bike.BikeType forceBike) {
		ArrayList<FestRank> notForceBikes = new ArrayList<FestRank>();
		for (FestRank curDef : defs) {
			if (curDef.getBike() != forceBike) {
				notForceBikes.add(curDef);
			}
		}
		defs.removeAll(notForceBikes);
		return defs;
	}
	
	/**
	 * Keeps ranks whose category is at least minCategory. With minCategory 3, a rank with category 2
	 * is removed and one with 3 is kept.
	 */
	private static ArrayList<FestRank> removeBelowCategory(ArrayList<FestRank> res, int minCategory){
		ArrayList<FestRank> lowerCategory = new ArrayList<FestRank>();
		for (FestRank curBike : res){
			if (minCategory > curBike.getCategory()) { lowerCategory.add(curBike); }
		}
		res.removeAll(lowerCategory);
		return res;
	}
}
