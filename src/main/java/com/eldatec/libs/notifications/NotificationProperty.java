package com.eldatec.libs.notifications;

/**
 * One value bound to a view of a custom notification. Data is a String for SET_TEXT and
 * IMAGE_VIEW_URL and a number (a Double once read from JSON) for the others.
 */
public class NotificationProperty {
    private PropertyType type;
    private int viewId;
    private Object data;

    public NotificationProperty(PropertyType type, int viewId, Object data) {
        this.type = type;
        this.viewId = viewId;
        this.data = data;
    }

    public PropertyType getType() {
        return type;
    }

    public int getViewId() {
        return viewId;
    }

    public Object getData() {
        return data;
    }
}
