/*
 * Enumerates the bike powers that server power labels and fest news are mapped onto.
 */
package com.dorrevo.bikerace.fest;

public enum BikePower {
    ACROBATIC,
    GHOST,
    REVERSE,
    HOG,
    ALLWHEEL,
    EXTRACHANCE,
    TURBO,
    UNBREAKABLE,
    LOWGRAVITY
}
