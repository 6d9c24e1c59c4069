/*
 * Fetches bot data files from a remote server into a private app directory and parses them. Each
 * public lookup first calls download, which sends a conditional GET using the Last-Modified value
 * stored in shared preferences under the file name, and rewrites the cached file only on a 200
 * reply. Parsing then reads whatever file is on disk, so an offline device or a 304 reply falls
 * back to the last saved copy. Races come from one file per world and level, bot names from a
 * single shared file.
 */
package com.dorrevo.bikerace.multiplayer.bots;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.ServerSettings;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.codec.FrameCodec;
import com.dorrevo.bikerace.multiplayer.SampleRecording;
import com.dorrevo.bikerace.text.Base64Codec;
import com.dorrevo.bikerace.text.ConnectivityChecker;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotDownloader {
    /**
     * Picks the staging or production server setting by the debug flag, each with a built-in
     * fallback, and appends the bots folder.
     */
    private static final String baseUrl = BuildFlags.isDebug() ? ServerSettings.get("botscdn.staging", "https://s3.staging.bots-cdn.example") + "/bots/" : ServerSettings.get("botscdn", "https://s3.bots-cdn.example") + "/bots/";

    private SharedPreferences prefs;
    private Context context;

    BotDownloader(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("mbrr", Context.MODE_PRIVATE);
    }

    public BotRace[] getRaces(int world, int level) {
        String cacheFile = cacheName(world, level);
        download(cacheFile);

        return parseRaces(cacheFile);
    }

    /**
     * Returns null when the bot list is empty or could not be read.
     */
    public BotEntry getRandomBot() {
        BotEntry[] bots = getBots();
        if (bots.length > 0) {
            return bots[new Random().nextInt(bots.length)];
        } else {
            return null;
        }
    }

    BotEntry[] getBots() {
        String cacheFile = "bots.json";
        download(cacheFile);

        return parseBots(cacheFile);
    }

    @SuppressLint("DefaultLocale")
    private static String cacheName(int world, int level) {
        // World 2, level 5 gives 2_5.json, used both as the file name and as the preferences key
        // for its date.
        return String.format("%d_%d.json", world, level);
    }

    private BotRace[] parseRaces(String cacheFile) {
        byte[] bytes = readCache(cacheFile);
        ArrayList<BotRace> races = new ArrayList<BotRace>();

        // When no cache file exists, bytes is null, the String constructor throws, and the outer
        // catch logs it and returns an empty array.
        try {
            String s = new String(bytes, "UTF-8");
            JSONArray rawRaces = new JSONObject(s).getJSONArray("races");
            for (int i = 0; i < rawRaces.length(); i++) {
                // A malformed race is skipped on its own so the remaining races still load.
                try {
                    JSONObject rawRace = rawRaces.getJSONObject(i);
                    float time = (float) rawRace.getDouble("time");
                    String raw64Data = rawRace.getString("data");
                    // ISO-8859-1 maps each byte to one char and back, so the Base64-decoded bytes
                    // reach FrameCodec unchanged inside a String.
                    String rawData = new String(Base64Codec.decode(raw64Data.getBytes("ISO-8859-1")), "ISO-8859-1");
                    SampleRecording data = new SampleRecording(FrameCodec.decodeSamples(rawData));
                    races.add(new BotRace(Bike.BikeType.REGULAR, time, data));
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
        }

        BotRace[] result = new BotRace[races.size()];
        return races.toArray(result);
    }

    private BotEntry[] parseBots(String cacheFile) {
        byte[] bytes = readCache(cacheFile);
        ArrayList<BotEntry> entries = new ArrayList<BotEntry>();
        if (bytes != null) {
            try {
                String s = new String(bytes, "UTF-8");
                JSONArray rawBots = new JSONObject(s).getJSONArray("bots");
                for (int i = 0; i < rawBots.length(); i++) {
                    JSONObject rawBot = rawBots.getJSONObject(i);
                    // Each bot object is read as one key-value pair: its first key is the name and
                    // that key's string value the data.
                    JSONArray names = rawBot.names();
                    String name = names.getString(0);
                    String data = rawBot.getString(name);
                    entries.add(new BotEntry(name, data));
                }
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(e);
                entries.clear();
            }
        }

        BotEntry[] result = new BotEntry[entries.size()];
        return entries.toArray(result);
    }

    private byte[] readCache(String cacheFile) {
        byte[] bytes = null;

        File dir = context.getDir("mbrr", Context.MODE_PRIVATE);
        File file = new File(dir, cacheFile);
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                bytes = new byte[in.available()];
                in.read(bytes);
                in.close();
            } catch (IOException ignored) {
            }
        }

        return bytes;
    }

    private void download(String cacheFile) {
        if (ConnectivityChecker.isConnected(context)) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(baseUrl + cacheFile);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(5000);
                String lastModifiedDate = prefs.getString(cacheFile, null);
                if (lastModifiedDate != null) {
                    connection.setRequestProperty("If-Modified-Since", lastModifiedDate);
                }
                connection.connect();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    File dir = context.getDir("mbrr", Context.MODE_PRIVATE);
                    File file = new File(dir, cacheFile);
                    prefs.edit().remove(cacheFile).apply();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        InputStream in = connection.getInputStream();
                        byte[] buffer = new byte[16 * 1024];
                        int read;
                        // Copies the body in 16 KB chunks until read returns -1 at the end of the
                        // stream.
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }

                    // The date is saved only after the file is fully written, so a failed write
                    // leaves no date and the next call fetches again.
                    prefs.edit().putString(cacheFile, connection.getHeaderField("Last-Modified")).apply();
                    GeometryUtils.commitInBackground(prefs);
                }
            } catch (IOException e) {
                AnalyticsTracker.getInstance().logError(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
