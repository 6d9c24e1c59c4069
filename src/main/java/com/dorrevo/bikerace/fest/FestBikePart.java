/*
 * Models one bike part reward as a bike type, a part slot, a level, a rarity and a category, with
 * an optional display name. Parts can't be changed after construction, and withName returns a
 * named copy that keeps every other field. equals and hashCode give parts value identity, so equal
 * parts match in collections.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike;

public class FestBikePart {
	
	/**
	 * Slot a part fits into; toString gives its lowercase key, e.g. HELMET prints "helmet".
	 */
	public enum PartType{
		SUIT("suit"),
		HELMET("helmet"),
		FRONT("front"),
		BACK("back");
		
		private String value;
		
		PartType(String s){
			value = s;
		}
		
		public String toString(){
			return value;
		}
	}
	
	private String name;
	private Bike.BikeType bike;
	private PartType definition;
	private int level;
	private int rarity;
	private int category;
	
	/**
	 * Builds an unnamed part; name stays null until withName makes a copy.
	 */
	FestBikePart(Bike.BikeType bike, PartType defn, int level, int rarity, int category){
		if(defn == null || bike == null)
			throw (new IllegalArgumentException("FestBikePart Contructor's arguments cannot be null"));
		name = null;
		this.bike = bike;
		definition = defn;
		this.level = level;
		this.rarity = rarity;
		this.category = category;
	}
	
	/**
	 * Copies every field from other and replaces only the name.
	 */
	FestBikePart(String name, FestBikePart other){
		if(other == null || name == null)
			throw (new IllegalArgumentException("FestBikePart Contructor's arguments cannot be null"));
		this.name = name;
		this.bike = other.bike;
		this.definition = other.definition;
		this.level = other.level;
		this.rarity = other.rarity;
		this.category = other.category;
	}
	
	public Bike.BikeType getBike() { return bike; }
	public PartType getDefinition() { return definition; }
	public int getLevel() {	return level; }
	public int getRarity() {	return rarity; }
	public int getCategory() {	return category; }
	public String getName() { return name; }

	public FestBikePart withName(String name){
		return new FestBikePart(name, this);
	}
	
	/**
	 * Hashes bike, definition and name, which are a subset of the fields equals checks, so equal
	 * parts always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bike == null) ? 0 : bike.hashCode());
		result = prime * result + ((definition == null) ? 0 : definition.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || !(obj instanceof FestBikePart)) {
			return false;
		}
		FestBikePart other = (FestBikePart) obj;
		// name is compared by content, and two null names count as equal.
		return (bike == other.bike && definition == other.definition && (name == null ? other.name == null : name.equals(other.name)) && rarity == other.rarity && category == other.category);
	}
}
