/*
 * Turns an incoming push into a system notification that opens MainActivity when tapped.
 * showNotification drives the whole path: it takes a fresh request code from the shared atomic
 * counter, builds launch extras from the push type and text, and wraps them in a launcher intent
 * and PendingIntent. It then builds and posts the notification under that same code. On Android O
 * and later it first registers the high-importance channel. Any exception along the way is
 * swallowed, so a failed notification is simply not shown.
 */
package com.dorrevo.bikerace.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.eldatec.libs.notifications.NotificationInfo;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.MainActivity;
import com.xinggang.motofree.R;

import java.util.concurrent.atomic.AtomicInteger;

public class PushNotifier {
    /**
     * Shared across calls and threads; incrementAndGet keeps codes distinct within one process,
     * and since the field starts at 0 the first code is 1 and the sequence restarts in each new
     * process.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    public PushNotifier() {
    }

    /**
     * Every push carries its text as a retention notification, and the type then picks the screen.
     * For example, CHALLENGE adds withOpenMulti and RANKING_FRIEND adds withOpenSingle, while a
     * null type leaves only the retention extras.
     */
    private static Bundle buildLaunchExtras(Context context, PushType pushType, String pushText) {
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");

        ActivityIntents.ExtrasBuilder extrasBuilder = new ActivityIntents.ExtrasBuilder();
        extrasBuilder.withRetentionNotification(pushText, true);

        if (pushType != null) {
            switch (pushType) {
                case FIRST_LOGIN:
                case POKE:
                case CHALLENGE: {
                    extrasBuilder.withOpenMulti();
                    break;
                }
                case RANKING_FRIEND: {
                    extrasBuilder.withOpenSingle();
                    break;
                }
            }
        }

        return extrasBuilder.getBundle();
    }

    /**
     * A null bundle yields a plain launcher intent with no extras.
     */
    private static Intent buildLaunchIntent(Context context, Bundle extrasBundle) {
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");

        if (extrasBundle != null) {
            launchIntent.putExtras(extrasBundle);
        }

        return launchIntent;
    }

    public static int nextRequestCode() {
        return requestCounter.incrementAndGet();
    }

    public static void showNotification(Context context, String pushText, PushType pushType) {
        try {
            // Tags the notification by type ordinal, e.g. CHALLENGE becomes "push_2" and a null
            // type "push_unknown".
            String code = "push_" + ((pushType != null) ? pushType.ordinal() : "unknown");
            NotificationInfo notificationInfo = new NotificationInfo()
                    .withCode(code)
                    .withText(pushText);

            // The same code serves as PendingIntent request code and notification id. Each push
            // therefore gets its own PendingIntent with its own extras instead of reusing an
            // earlier matching one, and a new notification does not replace an earlier one in this
            // process.
            int requestCode = nextRequestCode();

            Bundle launchExtras = buildLaunchExtras(context, pushType, pushText);
            Intent launchIntent = buildLaunchIntent(context, launchExtras);

            PendingIntent launchPendingIntent = PendingIntent.getActivity(context, requestCode, launchIntent, 0);

            String channelId = context.getString(R.string.Notification_Channel_Id);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) ? R.drawable.icon_white : R.drawable.icon)
                    .setContentTitle(notificationInfo.getTitle())
                    .setContentText(notificationInfo.getText())
                    .setTicker(notificationInfo.getTicker())
                    .setContentIntent(launchPendingIntent)
                    .setPriority(notificationInfo.getPriority())
                    .setVisibility(notificationInfo.getVisibility())
                    .setAutoCancel(notificationInfo.isAutoCancel())
                    .setLights(
                            notificationInfo.getLightColorArgb(),
                            notificationInfo.getLightOnMs(),
                            notificationInfo.getLightOffMs()
                    )
                    .setVibrate(notificationInfo.getVibrationPattern())
                    .setGroup(notificationInfo.getGroup());

            // Colour is optional; without this check a null Integer would throw on unboxing into
            // setColor.
            if (notificationInfo.getColorArgb() != null)
                builder.setColor(notificationInfo.getColorArgb());

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelName = context.getString(R.string.Notification_Channel_Name);
                String channelDescription = context.getString(R.string.Notification_Channel_Description);

                // Creating a channel whose id already exists does not add a second one, so each id
                // keeps one channel however often this runs.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(channelDescription);

                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

            if (notificationManagerCompat != null) {
                notificationManagerCompat.notify(requestCode, builder.build());
            }
        } catch (Exception e) {
            // Ignore
        }
    }
}
