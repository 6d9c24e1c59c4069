package com.eldatec.libs.remoteconfig;

/** Told how each remote config update went. Called on the main thread. */
public interface UpdateListener {
    void onUpdateStarted();

    void onUpdateFinished();

    void onUpdateFailed();

    /** The config held is recent enough: no download was made. */
    void onUpdateUnnecessary();
}
