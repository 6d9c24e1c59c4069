package com.eldatec.libs.analytics;

import java.util.Map;

/** Adds entries to the header that goes with the analytics session. */
public interface AnalyticsHeaderModifier {
    void editHeader(Map<String, String> header);
}
