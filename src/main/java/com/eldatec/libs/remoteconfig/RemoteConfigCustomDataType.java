package com.eldatec.libs.remoteconfig;

/**
 * A config value with a structure of its own (read with Gson from the server's JSON). The remote
 * copy is merged onto a copy of the default, so fields the server leaves out keep their default.
 */
public interface RemoteConfigCustomDataType<T> {
    void mergeData(T update);
}
