package com.dorrevo.bikerace.multiplayer;

import java.io.Serializable;

/**
 * One recorded sample of a bike: position and angle, each scaled by ReplayCursor.SCALE and kept
 * as whole numbers (fixed point), so 12.34 is stored as 1234.
 */
public class PlayerEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	public long positionX;
	public long positionY;
	public long angle;

	public PlayerEntry(long positionX, long positionY, long angle) {
		this.positionX = positionX;
		this.positionY = positionY;
		this.angle = angle;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PlayerEntry)) {
			return false;
		}
		PlayerEntry other = (PlayerEntry) o;
		return positionX == other.positionX && positionY == other.positionY && angle == other.angle;
	}

	@Override
	public int hashCode() {
		return (int) (31 * (31 * positionX + positionY) + angle);
	}
}
