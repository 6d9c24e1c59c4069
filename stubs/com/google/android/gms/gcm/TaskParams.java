// Stand-in for Google Play services GCM (com.google.android.gms.gcm): a scheduled task's parameters.
package com.google.android.gms.gcm;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
