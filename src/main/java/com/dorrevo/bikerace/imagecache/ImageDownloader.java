/*
 * Static helpers for images. download starts a new thread for each call; that thread fetches the
 * URL and passes the bytes to the listener. buildKey, on its own, turns a URL into a cache key.
 * fetch returns null on any failure, so the listener gets null data whenever the fetch did not
 * succeed.
 */
package com.dorrevo.bikerace.imagecache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Fetches images over HTTP on a background thread. */
public class ImageDownloader {
    /**
     * Used separately for connecting and for each read, so one fetch can take longer than 15
     * seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** Told with the bytes fetched, or null data when the fetch failed. */
    public interface DownloadListener {
        void onDataReceived(String url, byte[] data);
    }

    private ImageDownloader() {
    }

    /** Fetches the request's URL in the background and tells the listener (on that thread). */
    public static void download(final ImageRequest request, final DownloadListener listener) {
        // The listener runs on this new thread, not the caller's, so any UI work must be posted by
        // the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = fetch(request.getUrl());
                if (listener != null) {
                    listener.onDataReceived(request.getUrl(), data);
                }
            }
        }, "ImageDownloader").start();
    }

    /** A file-name-safe key for a URL (MD5 hex); large images get their own key. */
    public static String buildKey(String url, boolean large) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The 16 digest bytes become 32 hex digits, so a key is "img_" plus 32 characters,
            // with "_l" added for large images.
            byte[] digest = md5.digest(url.getBytes("UTF-8"));
            StringBuilder key = new StringBuilder("img_");
            for (byte b : digest) {
                // Masking gives an int from 0 to 255, so every byte becomes exactly two hex
                // digits.
                key.append(String.format("%02x", b & 0xFF));
            }
            if (large) {
                key.append("_l");
            }
            return key.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                // Closes the stream even when a read fails; the outer catch then turns that
                // IOException into null.
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // Also catches runtime errors, such as the ClassCastException from a URL that does not
            // open an HTTP connection.
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
