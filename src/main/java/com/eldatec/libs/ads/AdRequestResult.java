package com.eldatec.libs.ads;

/** What a request to show an ad came to. */
public enum AdRequestResult {
    SUCCESS,
    ERROR,
    DISABLED,
    MISSING_PROVIDER,
    DENIED,
    UNAVAILABLE
}
