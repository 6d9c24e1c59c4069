package com.eldatec.libs.analytics;

import java.util.Map;

/** Edits the parameters of every event before it is sent. */
public interface AnalyticsEventModifier {
    void editParameters(String eventName, Map<String, String> params);
}
