/*
 * Describes a notification event as a name and string parameters. The three factories each build
 * one from a NotificationInfo, recording its code and remote flag as text. NotificationManager
 * later takes the pending events from the state and sends each name and its parameters to
 * analytics.
 */
package com.eldatec.libs.notifications;

import java.util.HashMap;
import java.util.Map;

/** Something that happened to a notification, kept until it can be sent to analytics. */
public class NotificationEvent {
    static final String DISPLAYED = "notification_displayed";
    static final String OPENED = "notification_opened";
    static final String DISMISSED = "notification_dismissed";

    private String name;
    private Map<String, String> params;

    NotificationEvent(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    public static NotificationEvent forDisplayEvent(NotificationInfo info) {
        return forInfo(DISPLAYED, info);
    }

    public static NotificationEvent forOpenEvent(NotificationInfo info) {
        return forInfo(OPENED, info);
    }

    public static NotificationEvent forDismissEvent(NotificationInfo info) {
        return forInfo(DISMISSED, info);
    }

    private static NotificationEvent forInfo(String name, NotificationInfo info) {
        Map<String, String> params = new HashMap<>();
        // String.valueOf turns a missing code into the text "null". The remote flag becomes "true"
        // or "false".
        params.put("code", String.valueOf(info.getCode()));
        params.put("remote", String.valueOf(info.isRemote()));
        return new NotificationEvent(name, params);
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
