package com.dorrevo.bikerace.lifecycle;

import com.dorrevo.bikerace.AppRemoteConfig;

/** What the game does each time it comes to the foreground. */
public class AppOpenHandler {
    private static final AppOpenHandler instance = new AppOpenHandler();

    private AppOpenHandler() {
    }

    public static AppOpenHandler getInstance() {
        return instance;
    }

    /** The remote config is refreshed when it is older than its update interval. */
    public void onAppOpen() {
        AppRemoteConfig.load();
    }
}
