package com.eldatec.libs.notifications;

import java.util.ArrayList;
import java.util.List;

/** A notification drawn from the app's own layouts (remote views) with values bound to their views. */
public class CustomNotification {
    private String packageName;
    private int remoteViewId;
    private int bigRemoteViewId;
    private List<NotificationProperty> properties = new ArrayList<>();

    public CustomNotification(String packageName, int remoteViewId, int bigRemoteViewId) {
        this.packageName = packageName;
        this.remoteViewId = remoteViewId;
        this.bigRemoteViewId = bigRemoteViewId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getRemoteViewId() {
        return remoteViewId;
    }

    /** 0 when there is no expanded layout. */
    public int getBigRemoteViewId() {
        return bigRemoteViewId;
    }

    public List<NotificationProperty> getProperties() {
        return properties != null ? properties : new ArrayList<NotificationProperty>();
    }
}
