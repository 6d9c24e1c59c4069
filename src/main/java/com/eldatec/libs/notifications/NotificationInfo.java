package com.eldatec.libs.notifications;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;

/**
 * One notification: what it shows and when. Travels between the scheduler, the receiver and the
 * display service as JSON (extra {@link #EXTRA}). A notification with a code gets an id derived
 * from it, so scheduling the same code again replaces the earlier one.
 */
public class NotificationInfo {
    static final String EXTRA = "com.eldatec.libs.notifications.extra.notification_info";
    private static final Gson GSON = new Gson();

    private int id;
    private String code;
    private String title;
    private String text;
    private String ticker;
    private long delayInMillis;
    private long triggerAtMillis;
    private int smallIcon;
    private int largeIcon;
    private boolean remote;
    private boolean targetMain = true;
    private String targetActivity;
    private String channel;
    private boolean wakeUp;
    private int priority = NotificationCompat.PRIORITY_DEFAULT;
    private int visibility = NotificationCompat.VISIBILITY_PUBLIC;
    private boolean autoCancel = true;
    private int lightColorArgb = 0xFFFFFFFF;
    private int lightOnMs = 1000;
    private int lightOffMs = 3000;
    private long[] vibrationPattern;
    private boolean soundEnabled = true;
    private String group;
    private Integer colorArgb;
    private Integer bigPicture;
    private String bigPictureUrl;
    private String bigPictureTitle;
    private String bigPictureText;
    private CustomNotification customNotification;

    public NotificationInfo withCode(String code) {
        this.code = code;
        return this;
    }

    public NotificationInfo withText(String text) {
        this.text = text;
        return this;
    }

    public NotificationInfo withTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationInfo withDelayInMillis(long delayInMillis) {
        this.delayInMillis = delayInMillis;
        return this;
    }

    public NotificationInfo withSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public NotificationInfo withRemote(boolean remote) {
        this.remote = remote;
        return this;
    }

    public NotificationInfo withTargetMain(boolean targetMain) {
        this.targetMain = targetMain;
        return this;
    }

    public NotificationInfo withChannel(String channel) {
        this.channel = channel;
        return this;
    }

    /** The info carried by an intent of this library, or null. */
    public static NotificationInfo fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String json = intent.getStringExtra(EXTRA);
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, NotificationInfo.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * Fills what the game left out from the settings (icon, channel, the app's title) and gives
     * the notification its id: from the code when there is one, else a fresh one from the state.
     */
    public void prepareForDisplay(NotificationState state) {
        NotificationConfig config = state.getConfig();
        if (smallIcon == 0 && config != null) {
            smallIcon = config.getDefaultIcon();
        }
        if (channel == null && config != null) {
            channel = config.getDefaultChannel();
        }
        if (id == 0) {
            id = code != null ? idForCode(code) : state.nextId();
        }
        if (ticker == null) {
            ticker = text;
        }
        triggerAtMillis = System.currentTimeMillis() + Math.max(0L, delayInMillis);
    }

    /** The id that notifications of this code get. */
    static int idForCode(String code) {
        int h = code.hashCode();
        return h == 0 ? 1 : h;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /** When the notification is due (set by prepareForDisplay). */
    public long getTriggerAtMillis() {
        return triggerAtMillis;
    }

    public boolean isRemote() {
        return remote;
    }

    /** A notification can be shown with an icon and some text, or with its own layout. */
    public boolean hasRequiredElements() {
        return smallIcon != 0 && (customNotification != null || notEmpty(text) || notEmpty(title));
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public boolean shouldWakeUp() {
        return wakeUp;
    }

    public boolean isTargetMain() {
        return targetMain;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    public CustomNotification getCustomNotification() {
        return customNotification;
    }

    public String getChannelID() {
        return channel;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getTicker() {
        return ticker;
    }

    public int getPriority() {
        return priority;
    }

    public int getVisibility() {
        return visibility;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public int getLightColorArgb() {
        return lightColorArgb;
    }

    public int getLightOnMs() {
        return lightOnMs;
    }

    public int getLightOffMs() {
        return lightOffMs;
    }

    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public String getGroup() {
        return group;
    }

    public Integer getColorArgb() {
        return colorArgb;
    }

    /** 0 for none. */
    public int getLargeIcon() {
        return largeIcon;
    }

    public Integer getBigPicture() {
        return bigPicture;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    public String getBigPictureTitle() {
        return bigPictureTitle;
    }

    public String getBigPictureText() {
        return bigPictureText;
    }

    @Override
    public String toString() {
        return "NotificationInfo{id=" + id + ", code=" + code + ", text=" + text + "}";
    }
}
