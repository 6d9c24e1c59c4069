/*
 * Identifies a level by world and level number and converts it to and from the "world_level" key;
 * for example, world 3, level 12 formats as "3_12" and parses back from it.
 */
package com.dorrevo.bikerace.duel.model;

public class LevelId {
	public int world;
	public int level;

	public LevelId(int world, int level){
		this.world = world;
		this.level = level;
	}

	public LevelId(String key){
		String[] components = key.split("_");
		world = Integer.parseInt(components[0]);
		level =  Integer.parseInt(components[1]);
	}


    public String toKeyString() {
        return String.format("%d_%d", world, level);
    }
}
