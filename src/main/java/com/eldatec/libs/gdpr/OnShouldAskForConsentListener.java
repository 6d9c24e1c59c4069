package com.eldatec.libs.gdpr;

/** Told when the consent status changes and whether the consent question must be shown. */
public interface OnShouldAskForConsentListener {
    void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus status);

    void shouldAskForConsentUpdated(boolean shouldAskForConsent);
}
