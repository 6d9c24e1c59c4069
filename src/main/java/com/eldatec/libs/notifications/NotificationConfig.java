/*
 * Holds the notification settings in boxed, nullable fields so that "not set" differs from false
 * or 0. NotificationManager builds the effective settings by merging the game's defaults and then
 * the remote config's value into an empty config. The getters turn unset fields into fixed
 * fallbacks.
 */
package com.eldatec.libs.notifications;

import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

/**
 * The notification settings: the game gives the defaults, the remote config (key
 * {@link #REMOTE_CONFIG_TAG}) may override each one. Unset fields are null, and a merge only
 * copies fields that the update sets.
 */
public class NotificationConfig implements RemoteConfigCustomDataType<NotificationConfig> {
    public static final String REMOTE_CONFIG_TAG = "TFGNotifications";

    private Boolean enabled;
    private Integer defaultIcon;
    private Boolean remoteEnabled;
    private String gcmProjectNumber;
    private String gcmAppName;
    private String defaultChannel;

    public NotificationConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public NotificationConfig setDefaultIcon(int defaultIcon) {
        this.defaultIcon = defaultIcon;
        return this;
    }

    public NotificationConfig setRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
        return this;
    }

    public NotificationConfig setGcmProjectNumber(String gcmProjectNumber) {
        this.gcmProjectNumber = gcmProjectNumber;
        return this;
    }

    public NotificationConfig setGcmAppName(String gcmAppName) {
        this.gcmAppName = gcmAppName;
        return this;
    }

    public NotificationConfig setDefaultChannel(String defaultChannel) {
        this.defaultChannel = defaultChannel;
        return this;
    }

    /** Local notifications are shown unless this is switched off. */
    public boolean isEnabled() {
        // Unset counts as on here.
        return enabled == null || enabled;
    }

    public boolean shouldShowRemoteNotifications() {
        // Remote notifications need an explicit true; unset counts as off.
        return remoteEnabled != null && remoteEnabled;
    }

    public int getDefaultIcon() {
        // 0 when unset. NotificationInfo then keeps a 0 icon and hasRequiredElements is false.
        return defaultIcon != null ? defaultIcon : 0;
    }

    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    public String getGcmAppName() {
        return gcmAppName;
    }

    public String getDefaultChannel() {
        return defaultChannel;
    }

    @Override
    public void mergeData(NotificationConfig update) {
        if (update.enabled != null) enabled = update.enabled;
        if (update.defaultIcon != null) defaultIcon = update.defaultIcon;
        if (update.remoteEnabled != null) remoteEnabled = update.remoteEnabled;
        if (update.gcmProjectNumber != null) gcmProjectNumber = update.gcmProjectNumber;
        if (update.gcmAppName != null) gcmAppName = update.gcmAppName;
        if (update.defaultChannel != null) defaultChannel = update.defaultChannel;
    }
}
