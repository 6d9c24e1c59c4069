package com.eldatec.libs.analytics;

/** The values that AnalyticsManager.getInfo reads from the analytics SDK, by name. */
public enum AnalyticsInfo {
    IS_FRESH_INSTALL,
    VERSION,
    BUILD_NUMBER,
    LANGUAGE_CODE,
    REGION_CODE,
    DEVICE_MODEL,
    SYSTEM_VERSION
}
