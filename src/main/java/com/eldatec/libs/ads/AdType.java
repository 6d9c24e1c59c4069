/*
 * The three kinds of ad that analytics events and cross-promo checks tell apart.
 */
package com.eldatec.libs.ads;

public enum AdType {
    BANNER,
    INTERSTITIAL,
    VIDEO
}
