package com.melnerix.helpstack.service;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.melnerix.helpstack.R;

/**
 * Utility for downloading attachments
 */
public class DownloadAttachmentUtility {


    /**
     * Enqueue attachment with DownloadManager. Return download id.
     * @param context Context of application
     * @param url URL to download
     * @param filename Filename for download
     * @return downloadId used by DownloadManager.
     */
    public static long downloadAttachment(Context context, String url, String filename) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(filename);
        request.setDescription(context.getString(R.string.hs_attachments));
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename);

        // Both calls exist only from API 11. Older devices keep DownloadManager's default
        // notification behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.allowScanningByMediaScanner();
        }
        // Returns as soon as the request is queued. Completion arrives later as
        // ACTION_DOWNLOAD_COMPLETE carrying this id.
        long downloadId = downloadManager.enqueue(request);

        // The toast appears at queue time, before the download has finished.
        Toast.makeText(context, context.getString(R.string.hs_attachments) + " " + filename + ". "
                + context.getString(R.string.hs_notify_download_complete), Toast.LENGTH_LONG).show();

        return downloadId;

    }


}
