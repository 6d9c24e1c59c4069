/*
 * Downloads a URL with an HTTP GET and parses the body as a single JSON object. fetchJson reads
 * the stream that openStream returns line by line, rejoins the lines with newlines and hands the
 * text to JSONObject. Any failure in connecting, reading or parsing is logged to AnalyticsTracker
 * and becomes a null return, so callers must handle null. openStream is protected, so a subclass
 * can supply the stream another way.
 */
package com.dorrevo.bikerace.abtest;

import com.dorrevo.bikerace.AnalyticsTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RemoteConfigFetcher {

    public JSONObject fetchJson(String url) {
        InputStream is = null;
        String jsonString = null;
        JSONObject jsonObject = null;

        try {
            is = openStream(url);
            // Decoded as UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
            jsonString = sb.toString();

            jsonObject = new JSONObject(jsonString);

        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
            jsonObject = null;
        } finally {
            // Runs in finally, so the stream is closed whether parsing succeeded or threw.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AnalyticsTracker.getInstance().logError(e);
                }
            }
        }

        return jsonObject;
    }

    protected InputStream openStream(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A stalled read gives up after 10 s and a connect after 15 s; the IOException is caught
        // by fetchJson.
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        // For an HTTP error status getInputStream throws, so fetchJson returns null.
        return conn.getInputStream();
    }
}
