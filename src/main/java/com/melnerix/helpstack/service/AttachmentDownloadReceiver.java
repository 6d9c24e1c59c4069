/*
 * Reacts to DownloadManager broadcasts addressed to this app's package. A completed download
 * produces a notification, and a click on the system download notification opens the downloads
 * list. For a completed download, the receiver queries DownloadManager with the id from the intent
 * and takes the title and status from the matching row. It then posts a notification with a
 * success or error message, and tapping it also opens the downloads list.
 */
package com.melnerix.helpstack.service;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.melnerix.helpstack.R;

/**
 * Handle receiving broadcast messages about downloaded attachments
 */
public class AttachmentDownloadReceiver extends BroadcastReceiver {

    /**
     * The notification tag is the file title, so downloads with different titles each keep their
     * own notification, and a repeated title replaces the earlier one.
     */
    private static final int NOTIFICATION_ID = 1008;
    /**
     * The same request code is passed by both getPendingIntent overloads.
     */
    private static final int PENDING_INTENT_REQUEST_CODE = 108;


    /**
     * Handler for download events from DownloadManager
     *
     * @param context Application context
     * @param intent  Intent passed
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = intent.getPackage();
        String ourPackageName = context.getPackageName();


        // Broadcasts with no package or another app's package are ignored, as are all other
        // actions.
        if (packageName != null && packageName.equals(ourPackageName)
                && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            downloadCompleted(context, intent);
        } else if (packageName != null && packageName.equals(ourPackageName)
                && DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            notificationClicked(context, intent);
        }
    }

    private void notificationClicked(Context context, Intent intent) {
        Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // The flag is required because the activity is started from a receiver's context, not from
        // an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private void downloadCompleted(Context context, Intent intent) {

        // This default title is kept when the query finds no row.
        String fileTitle = context.getString(R.string.hs_attachment);

        DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A missing extra gives id 0. When no row matches, the notification shows the default
        // title with empty text.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        DownloadManager.Query query = null;

        StringBuilder text = new StringBuilder();


        query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloader.query(query);

        if (c.moveToFirst()) {
            int status = c.getInt(c
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            fileTitle = c.getString(c
                    .getColumnIndex(DownloadManager.COLUMN_TITLE));
            String fileNameUri = c
                    .getString(c
                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String mimeType = c
                    .getString(c
                            .getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));


            // Any status other than successful, including pending, paused or running, shows the
            // error message.
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    text.append(context.getString(R.string.hs_download_complete));
                    break;
                default:
                    text.append(context.getString(R.string.hs_error_during_download));
                    break;
            }
        }
        // The cursor is closed before the notification is built, whether or not a row was found.
        c.close();

        // Showing a notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentText(text.toString());
        builder.setContentTitle(fileTitle);
        builder.setSmallIcon(R.drawable.hs_download_light);
        builder.setDefaults(3);

        // Tapping the notification opens the system downloads list, not the file itself.
        builder.setContentIntent(getPendingIntent(context));

        // Finally, dispatch the notification:
        notificationManager.notify(fileTitle, NOTIFICATION_ID, builder.build());

    }

    /**
     * Get Pending intent for download
     *
     * @param context  Application context
     * @param filename The filename we just downloaded
     * @param mimeType Mime(type) of the file
     * @return PendingIntent that can be passed into a notification
     */
    public PendingIntent getPendingIntent(Context context, String filename, String mimeType) {
        // The view intent is wrapped in a chooser titled with hs_open_with, so the user picks the
        // app. The filename string is parsed as the data URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(filename), mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, PENDING_INTENT_REQUEST_CODE, Intent.createChooser(intent, context.getString(R.string.hs_open_with)), PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Get Pending intent for download
     *
     * @param context Application context
     * @return PendingIntent that can be passed into a notification
     */

    public PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }
}
