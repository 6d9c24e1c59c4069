package com.eldatec.libs.analytics;

/** @deprecated use {@link AnalyticsListener} */
@Deprecated
public interface AnalyticsSessionListener {
    void onSessionStarted();

    void onSessionEnded();
}
