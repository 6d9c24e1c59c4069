// Stand-in for Google Play services GCM (com.google.android.gms.gcm): a task for GcmNetworkManager.
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    final Class<? extends GcmTaskService> service;
    final String tag;

    Task(Class<? extends GcmTaskService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
