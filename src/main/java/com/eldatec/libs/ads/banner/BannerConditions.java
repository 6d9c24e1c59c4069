/*
 * Answers one question: whether a banner may show now.
 */
package com.eldatec.libs.ads.banner;

public interface BannerConditions {
    boolean shouldShowBanner();
}
