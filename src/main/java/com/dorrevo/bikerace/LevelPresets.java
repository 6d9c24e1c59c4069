/*
 * Fixed presets, each an x offset, y offset, unlock level, price and bike type, kept by integer id
 * in a map built once at class load and read through getPreset, plus four named presets outside
 * the map.
 */
package com.dorrevo.bikerace;

import com.dorrevo.bikerace.Bike.BikeType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LevelPresets {
    
    /**
     * All four named presets have xOffset 999; bonusPreset differs by yOffset 50, singlePreset by
     * unlockLevel 1, and defaultPreset and fallbackPreset hold equal values in separate objects.
     */
    static public final Preset defaultPreset = new Preset(999, 0, 0, 0, null);
    static public final Preset bonusPreset = new Preset(999, 50, 0, 0, null);
    static public final Preset singlePreset = new Preset(999, 0, 1, 0, null);
    static public final Preset fallbackPreset = new Preset(999, 0, 0, 0, null);
    
	// presets keyed by id
	private final static Map<Integer, Preset> presetsById;
	static {
		Map<Integer, Preset> map = new HashMap<Integer, Preset>();
		// Each entry sets only xOffset, leaving the other numbers 0 and bikeType null.
		map.put(1, new Preset(0, 0, 0, 0, null));
		map.put(2, new Preset(12, 0, 0, 0, null));
		map.put(3, new Preset(28, 0, 0, 0, null));
		map.put(4, new Preset(44, 0, 0, 0, null));
		map.put(5, new Preset(60, 0, 0, 0, null));
		map.put(6, new Preset(84, 0, 0, 0, null));
		map.put(7, new Preset(108, 0, 0, 0, null));			        
		map.put(8, new Preset(132, 0, 0, 0, null));
		map.put(9, new Preset(156, 0, 0, 0, null));
		map.put(10, new Preset(180, 0, 0, 0, null));
		map.put(15, new Preset(66, 0, 0, 0, null));
		map.put(11, new Preset(204, 0, 0, 0, null));
		map.put(12, new Preset(228, 0, 0, 0, null));
		map.put(24, new Preset(276, 0, 0, 0, null));
		map.put(25, new Preset(300, 0, 0, 0, null));
		
		map.put(13, new Preset(66, 0, 0, 0, null));
		map.put(14, new Preset(66, 0, 0, 0, null));
		map.put(18, new Preset(66, 0, 0, 0, null));
		map.put(17, new Preset(66, 0, 0, 0, null));
		map.put(26, new Preset(66, 0, 0, 0, null));
		map.put(19, new Preset(66, 0, 0, 0, null));
		map.put(20, new Preset(66, 0, 0, 0, null));
		
		map.put(999, new Preset(24, 0, 0, 0, null));
		

		presetsById = Collections.unmodifiableMap(map);
	}

	/**
	 * Returns null for an id with no entry, such as 16 or 21 to 23, not any named preset.
	 */
	public static Preset getPreset(int id) {
		return presetsById.get(id);
	}

	public static class Preset {
		public final int xOffset;
		public final int price;
		public final int yOffset;
		public final int unlockLevel;
		public final BikeType bikeType;

		/**
		 * Parameter order is xOffset, yOffset, unlockLevel, price, so new Preset(999, 50, 0, 0,
		 * null) gives yOffset 50 and price 0.
		 */
		public Preset(int xOffset, int yOffset, int unlockLevel,
				int price, BikeType bikeType) {
			this.xOffset = xOffset;
			this.price = price;
			this.yOffset = yOffset;
			this.unlockLevel = unlockLevel;
			this.bikeType = bikeType;
		}
	}
}
