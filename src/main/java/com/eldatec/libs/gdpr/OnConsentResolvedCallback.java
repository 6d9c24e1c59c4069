package com.eldatec.libs.gdpr;

/** Told once the player has answered the consent question. */
public interface OnConsentResolvedCallback {
    void onConsentResolved(GDPRHelper.ConsentStatus status);
}
