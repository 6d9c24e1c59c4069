package com.eldatec.libs.remoteconfig;

/** Where the config JSON comes from. */
public interface RemoteConfigSource {

    void retrieve(Listener listener);

    interface Listener {
        void onSuccess(String json);

        void onError(Exception exception);
    }
}
