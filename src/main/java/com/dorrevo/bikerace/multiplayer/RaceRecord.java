package com.dorrevo.bikerace.multiplayer;

import java.io.Serializable;

/**
 * A race handed from screen to screen in an intent's extras (ActivityIntents.withRaceRecord /
 * getRaceRecord). No screen fills or reads it yet, so it carries nothing beyond its type.
 */
public class RaceRecord implements Serializable {
	private static final long serialVersionUID = 1L;
}
