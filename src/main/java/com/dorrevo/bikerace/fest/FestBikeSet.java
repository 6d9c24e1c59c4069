/*
 * Holds a named lineup of active bikes, reserve bikes and the selected bike; the arrays are stored
 * and returned as given, so callers share them.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.Bike.BikeType;

public class FestBikeSet {
	
	private String name;
	private BikeType[] bikes;
	private BikeType[] reserveBikes;
	private BikeType selectedBike;
	
	FestBikeSet(String name, BikeType[] bikes, BikeType[] reserveBikes, BikeType selected){
		this.name = name;
		this.bikes = bikes;
		this.reserveBikes = reserveBikes;
		this.selectedBike = selected;
	}
	
	public BikeType[] getBikes(){ return bikes; }
	public BikeType[] getReserveBikes(){ return reserveBikes; }
	public BikeType getSelectedBike(){ return selectedBike; }
	public String getName() { return name; }
	
	/**
	 * Scans only the active bikes, not reserveBikes, and stops at the first match.
	 */
	public boolean containsBike(BikeType bike){
		boolean res = false;
		for(int i = 0; i < bikes.length; ++i)
			if(bikes[i].equals(bike)){
				res = true;
				break;
			}
		return res;
	}
}
