/*
 * Tracks a player's progress on one fest bike. A FestRank pairs a FestDefinition with a name and a
 * point total, and derives its level and progress from the definition's thresholds. FestDefinition
 * also turns its list of powers into a Bike through Bike.createWithFlags. update and setPoints let
 * package code change the points or swap the definition in place.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;

public class FestRank{

	public static class FestDefinition{
		private Bike.BikeType bike;
		private int levelCount;
		private int[] thresholds;
		private int[] pointsPerLevel;
		private BikePower[] effects;
		private int rarity;
		private int category;
		private String name;
		
		/**
		 * Points past the last threshold form one extra level, so thresholds {100, 250} give a
		 * levelCount of 3.
		 */
		public FestDefinition(String name, Bike.BikeType bike, BikePower[] effects, int[] thresholds, int[] pointsPerLevel, int rarity, int category){
			this.bike = bike;
			this.levelCount = thresholds.length;			
			levelCount++; // contar o ultimo nível...
			this.thresholds = thresholds;
			this.pointsPerLevel = pointsPerLevel;
			this.effects = effects;
			this.rarity = rarity;
			this.category = category;
			this.name = name;
		}
		
		public Bike.BikeType getBike() { return bike; }

		/**
		 * Returns the 1-based level of the first threshold the points are below, or levelCount
		 * once they pass them all: with {100, 250}, 50 gives 1, 100 gives 2 and 300 gives 3.
		 */
		public int getLevelForPoints(int points){
			int level = levelCount;
			for(int i = 0; i < thresholds.length; ++i)
				if(points < thresholds[i]){
					level = i+1; // +1 pq os levels começam em 1
					break;
				}
			return level;
		}
		public int getLevelCount(){ return levelCount; }
		/**
		 * Levels start at 1, and any level at or above the top reads the last entry, so
		 * pointsPerLevel needs levelCount entries.
		 */
		public int getPointsForLevel(int level){ return pointsPerLevel[(level > levelCount-1) ? levelCount-1 : level-1]; }
		public BikePower[] getEffects() { return effects; }
		public int getRarity() { return rarity; }
		public int getCategory() { return category; }
		public String getName() { return name; }
		/**
		 * Each listed power sets one flag; extra chance is passed as a count of 1 or 0.
		 */
		public Bike buildBike(){
			boolean hasTurbo = false;
			boolean hasDash = false;
			boolean hasGhost = false;
			boolean hasUnbreakable = false;
			boolean hasAllWheel = false;
			boolean hasReverse = false;
			boolean hasHog = false;
			boolean hasExtraChance = false;
			if(effects != null)
				for(BikePower effect : effects) switch(effect){
				case TURBO: hasTurbo = true; break;
				case ACROBATIC: hasDash = true; break;
				case GHOST: hasGhost = true; break;
				case UNBREAKABLE: hasUnbreakable = true; break;
				case ALLWHEEL: hasAllWheel = true; break;
				case REVERSE: hasReverse = true; break;
				case HOG: hasHog = true; break;
				case EXTRACHANCE: hasExtraChance = true; break;
			}
			return Bike.createWithFlags(bike, hasTurbo, hasDash, hasGhost, hasUnbreakable, hasAllWheel, hasReverse, hasHog, hasExtraChance ? 1 : 0);
		}
	}
	
	private FestDefinition definition;
	private String name;
	private int points;

	FestRank(FestDefinition definition, String name, int points){
		this.definition = definition;
		this.name = name;
		this.points = points;
	}
	
	public String getName() { return name; }
	public int getLevel() { return definition.getLevelForPoints(points); }
	public int getRarity() {	return definition.getRarity(); }
	public int getCategory() {	return definition.getCategory(); }
	public Bike.BikeType getBike() {	return definition.getBike(); }
	/**
	 * Size of the current level's point band: with {100, 250} and 150 points (level 2), it gives
	 * 250 - 100 = 150.
	 */
	public int getProgressToNext() {
		int level = getLevel();
		int earned = 0;
		if (level > 1) {
			earned = definition.thresholds[level - 2];
		}
		int next = 0;
		if (level <= definition.thresholds.length) {
			next = definition.thresholds[level-1];
		}
		return next-earned;
	}
	/**
	 * Points earned inside the current level: 150 points at level 2 gives 150 - 100 = 50.
	 */
	public int getRemainingToNext() {
		int level = getLevel();
		int earned = 0;
		if (level > 1) {
			earned = definition.thresholds[level-2];
		}
		return points-earned;
	}
	/**
	 * Points still needed to reach the next threshold: 150 points gives 250 - 150 = 100. At the
	 * top level, lost stays equal to points, which gives 0.
	 */
	public int getRemainingToPrevious() {
		int level = getLevel();
		int lost = points;
		if (level <= definition.thresholds.length) {
			lost = definition.thresholds[level-1];
		}
		return lost-points;
	}
	public FestDefinition getDefinition() {
		return definition;
	}
	public boolean isCurrent() {
		return getLevel() == definition.getLevelCount();
	}
	public int getLevelCount(){ return definition.getLevelCount(); }
	
	void update(FestDefinition definition, int points){
		this.points = points;
		this.definition = definition;
	}
	void setPoints(int points){
		this.points = points;
	}
}
