/*
 * Pairs a bike type with an int that the unlock manager uses as that bike's progress threshold.
 */
package com.dorrevo.bikerace.bikeunlock;

import com.dorrevo.bikerace.Bike.BikeType;

public class BikeSlot {

    private BikeType bike = null;
    private int index = 0;

    public BikeSlot(BikeType bike, int index) {
	super();
	this.bike = bike;
	this.index = index;
    }

    public BikeSlot(int bikeIndex, int index) {
	// Resolves the bike through BikeType.fromIndex and then delegates to the main constructor.
	this(BikeType.fromIndex(bikeIndex), index);
    }

    public BikeType getBike() {
	return bike;
    }

    public int getIndex() {
	return index;
    }

}
