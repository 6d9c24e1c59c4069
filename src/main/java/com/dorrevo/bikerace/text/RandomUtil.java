/*
 * Shares one Random. nextInt returns 0 to max - 1 and needs a positive max.
 */
package com.dorrevo.bikerace.text;

import java.util.Random;

public class RandomUtil {
	public static Random random = new Random();
	public static int nextInt(int max) { return random.nextInt(max); }
}
