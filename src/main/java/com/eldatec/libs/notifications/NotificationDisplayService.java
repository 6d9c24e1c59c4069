/*
 * Runs queued display work: it parses a NotificationInfo from the intent and builds a
 * notification, using a default or a custom RemoteViews layout. It then posts the notification
 * under the info's ID, sometimes inside a screen wake lock, and sets the launcher badge. On
 * Android O and later, build first makes sure a usable channel exists. The open and dismiss
 * PendingIntents route taps and swipes back to NotificationBroadcastReceiver.
 */
package com.eldatec.libs.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.eldatec.libs.core.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Service that builds and shows notifications. {@link NotificationBroadcastReceiver}
 * enqueues work for this service after receiving the {@code DISPLAY_ACTION} action.
 */
public class NotificationDisplayService extends JobIntentService {

    /**
     * JobIntentService needs the same job ID on every enqueue call for this service class.
     */
    static final int JOB_ID = 1001;
    /**
     * Fallback channel, used when the info names no channel or names one that doesn't exist.
     */
    static final String CHANNEL_ID = "GENERAL_GAME_NOTIFICATIONS";

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NotificationDisplayService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        NotificationInfo info = NotificationInfo.fromIntent(intent);
        // A null or incomplete info makes build return null, so nothing is shown.
        Notification notification = build(info);

        if (notification != null) {
            // The wake lock is held only around the notify call, and the finally block releases it
            // even if notify throws.
            if (info.shouldWakeUp()) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "NotificationWL");

                try {
                    wakeLock.acquire();
                    showNotification(info.getId(), notification);
                }
                finally {
                    wakeLock.release();
                }
            }
            else {
                showNotification(info.getId(), notification);
            }
        }
    }

    private void showNotification(int id, Notification notification) {
        NotificationManagerCompat.from(this).notify(id, notification);

        // The badge is set to 1 on every notification, not incremented.
        ShortcutBadger.applyCount(this, 1);
    }

    private Notification build(NotificationInfo info) {
        if (info != null && info.hasRequiredElements()) {
            NotificationCompat.Builder builder;

            // Notification channels exist only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.app.NotificationManager mgr = (android.app.NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);

                // The channel named by the info is looked up. If none is named or none is found,
                // the default channel is created; creating a channel that already exists only
                // updates its name and description.
                NotificationChannel channel =
                    mgr != null && info.getChannelID() != null ? mgr.getNotificationChannel(info.getChannelID()) : null;

                if (channel == null) {
                    if (mgr != null && info.getChannelID() != null) {
                        // We expect the channel to have been already created => overriding
                        Logger.warn(this, "Channel (%s) was not created. Using default", info.getChannelID());
                        // The info is rewritten to the default channel so that the builders below
                        // use a channel that exists. When no channel is named, the builders fall
                        // back to CHANNEL_ID on their own.
                        info.withChannel(CHANNEL_ID);
                    }

                    channel = new NotificationChannel(
                        CHANNEL_ID, "General Notifications",
                        android.app.NotificationManager.IMPORTANCE_DEFAULT);

                    channel.setDescription("General game notifications");

                    if (mgr != null) mgr.createNotificationChannel(channel);
                }
            }

            // A custom layout takes precedence over the standard title and text layout.
            if (info.getCustomNotification() == null) {
                builder = buildFromDefaultNotification(info);
            }
            else {
                builder = buildFromCustomNotification(info);
            }

            return builder.build();
        }
        else {
            Logger.warn(this, "Couldn't build notification: missing required elements; info=%s", info);
            return null;
        }
    }

    private NotificationCompat.Builder buildFromDefaultNotification(NotificationInfo info) {
        String channel = info.getChannelID() == null ? CHANNEL_ID : info.getChannelID();
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
            .setSmallIcon(info.getSmallIcon())
            .setContentTitle(info.getTitle())
            .setContentText(info.getText())
            .setContentIntent(createOpenIntent(info))
            .setDeleteIntent(createDismissIntent(info))
            .setTicker(info.getTicker())
            .setPriority(info.getPriority())
            .setVisibility(info.getVisibility())
            .setAutoCancel(info.isAutoCancel())
            .setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs())
            .setVibrate(info.getVibrationPattern())
            .setSound(info.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
            .setGroup(info.getGroup());

        // The colour is applied only when set, because a null value can't be unboxed for setColor.
        if (info.getColorArgb() != null) {
            builder.setColor(info.getColorArgb());
        }

        // A resource ID of 0 means no large icon. A resource that can't be decoded is skipped.
        if (info.getLargeIcon() != 0) {
            Bitmap largeIcon = decodeLocalBitmap(info.getLargeIcon());

            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
        }

        Bitmap bigPicture = null;

        // A local big-picture resource takes precedence over a URL. The URL download runs
        // synchronously on the work thread.
        if (info.getBigPicture() != null) {
            bigPicture = decodeLocalBitmap(info.getBigPicture());
        }
        else if (!TextUtils.isEmpty(info.getBigPictureUrl())) {
            bigPicture = downloadAndDecodeBitmap(info.getBigPictureUrl());
        }

        // The expanded picture style is added only if a bitmap was obtained.
        if (bigPicture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(bigPicture)
                .setBigContentTitle(info.getBigPictureTitle())
                .setSummaryText(info.getBigPictureText()));
        }

        return builder;
    }

    private NotificationCompat.Builder buildFromCustomNotification(NotificationInfo info) {
        CustomNotification customNotification = info.getCustomNotification();
        // The small and big views take the same package and property list, so both show the same
        // bound data.
        RemoteViews remoteView = new RemoteViews(customNotification.getPackageName(), customNotification.getRemoteViewId());
        bindDataToRemoteView(remoteView, customNotification.getProperties());

        String channel = info.getChannelID() == null ? CHANNEL_ID : info.getChannelID();
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
            .setSmallIcon(info.getSmallIcon())
            .setContentIntent(createOpenIntent(info))
            .setDeleteIntent(createDismissIntent(info))
            .setCustomContentView(remoteView)
            .setTicker(info.getTicker())
            .setPriority(info.getPriority())
            .setVisibility(info.getVisibility())
            .setAutoCancel(info.isAutoCancel())
            .setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs())
            .setVibrate(info.getVibrationPattern())
            .setSound(info.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
            .setGroup(info.getGroup());

        // A big view is added only when its layout ID is nonzero.
        if (customNotification.getBigRemoteViewId() != 0) {
            RemoteViews bigRemoteView = new RemoteViews(customNotification.getPackageName(), customNotification.getBigRemoteViewId());
            bindDataToRemoteView(bigRemoteView, customNotification.getProperties());
            builder.setCustomBigContentView(bigRemoteView);
        }

        return builder;
    }

    private void bindDataToRemoteView(RemoteViews remoteView, List<NotificationProperty> properties) {
        // Each property writes one value into one view. SET_TEXT and IMAGE_VIEW_URL expect String
        // data, and the other two expect numbers. Types not listed are ignored. A failed image
        // download leaves that view unchanged.
        for (NotificationProperty property : properties) {
            PropertyType propertyType = property.getType();
            int viewId = property.getViewId();

            switch (propertyType) {
                case SET_TEXT:
                    remoteView.setTextViewText(viewId, (String) property.getData());
                    break;
                case SET_TEXT_COLOR:
                    remoteView.setTextColor(viewId, parseDataAsInt(property.getData()));
                    break;
                case IMAGE_VIEW_RESOURCE:
                    remoteView.setImageViewResource(viewId, parseDataAsInt(property.getData()));
                    break;
                case IMAGE_VIEW_URL:
                    Bitmap bitmap = downloadAndDecodeBitmap((String) property.getData());
                    if (bitmap != null) remoteView.setImageViewBitmap(viewId, bitmap);
                    break;
            }
        }
    }

    /**
     * intValue truncates toward zero: 3.0 becomes 3 and 2.9 becomes 2.
     */
    private int parseDataAsInt(Object data) {
        // Numeric property data is held as a Double
        return ((Double) data).intValue();
    }

    /**
     * Returns null on an IOException or when the stream can't be decoded, and always disconnects.
     */
    private Bitmap downloadAndDecodeBitmap(String imageUrl) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(imageUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            return BitmapFactory.decodeStream(urlConnection.getInputStream());
        }
        catch (IOException e) {
            Logger.warn(this, "Unable to download image", e);
            return null;
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Returns null when the resource can't be decoded as a bitmap.
     */
    private Bitmap decodeLocalBitmap(int drawableRes) {
        return BitmapFactory.decodeResource(getResources(), drawableRes);
    }

    private PendingIntent createOpenIntent(NotificationInfo info) {
        Intent intent = new Intent(NotificationBroadcastReceiver.OPEN_ACTION);
        intent.setClass(this, NotificationBroadcastReceiver.class);
        intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson());

        // The notification ID is the request code, so each notification gets its own
        // PendingIntent. FLAG_CANCEL_CURRENT replaces an older one with the same ID so that the
        // extras are current. The open and dismiss intents share the code but differ in action, so
        // they stay distinct.
        return PendingIntent.getBroadcast(this, info.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent createDismissIntent(NotificationInfo info) {
        Intent intent = new Intent(NotificationBroadcastReceiver.DISMISS_ACTION);
        intent.setClass(this, NotificationBroadcastReceiver.class);
        intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson());

        return PendingIntent.getBroadcast(this, info.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
