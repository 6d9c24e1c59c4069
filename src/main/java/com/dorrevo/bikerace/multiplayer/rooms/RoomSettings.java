/*
 * Keeps the room limits, max participants and max rooms, as a process-wide singleton backed by
 * SharedPreferences. init must run before getInstance; it loads the last saved server response and
 * falls back to 20 and 20 when nothing is stored or it fails to parse. refresh fetches the
 * settings endpoint, stores the raw response and copies the parsed limits into the existing
 * instance, so holders of it see the new values.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.network.RequestCallback;
import com.dorrevo.engine.geometry.GeometryUtils;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class RoomSettings {

    /**
     * Created once by init under the class lock; getInstance throws until then.
     */
    private static RoomSettings instance;

    /**
     * These initializers are overwritten by the constructor; the fallback of 20 really comes from
     * load and fromJson.
     */
    private int maxParticipants = 20;
    private int maxRooms = 20;

    private ApiClient client;
    private Context context;
    private SharedPreferences preferences;

    private RoomSettings(final int maxParticipants, final int maxRooms, final ApiClient client, final Context context) {
        this.maxParticipants = maxParticipants;
        this.maxRooms = maxRooms;
        this.client = client;
        this.context = context;
        this.preferences = context.getSharedPreferences("ROOMS_PREF",Context.MODE_PRIVATE);
    }

    /**
     * Later calls do nothing, even with a different client or context.
     */
    public static void init(final ApiClient client, final Context context) {
        synchronized (RoomSettings.class) {
            if (instance == null) {
                instance = load(client,context);
            }
        }
    }

    public static RoomSettings getInstance() {
        synchronized (RoomSettings.class) {
            if (instance == null) {
                throw new IllegalStateException("Call init() first");
            }

            return instance;
        }
    }

    private static RoomSettings load(final ApiClient client, final Context context) {
        RoomSettings ret = null;
        final SharedPreferences preferences = context.getSharedPreferences("ROOMS_PREF",Context.MODE_PRIVATE);
        try {
            // When nothing is saved, null reaches the JSONObject constructor, which fails, and the
            // catch leads to the defaults.
            final JSONObject json = new JSONObject(preferences.getString("ROOMS_SETTINGS",null));
            ret = RoomSettings.fromJson(json.getJSONObject("settings"),client,context);
        } catch (Exception e) {
            // do nothing
        }
        return (ret == null)?(new RoomSettings(20,20,client,context)):ret;
    }

    /**
     * Stores the whole response string, whose settings object load later reads back.
     */
    private void saveSettings(final String json) {
        final SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("ROOMS_SETTINGS",json);
        editor.apply();
        GeometryUtils.commitInBackground(this.preferences);
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    public int getMaxRooms() {
        return maxRooms;
    }

    /**
     * Expects the settings object and reads its room child; a missing room makes the optInt call
     * fail, so null is returned. Missing limits default to 20.
     */
    public static RoomSettings fromJson(final JSONObject json,final ApiClient client, final Context context) {
        RoomSettings ret = null;
        try {
            final JSONObject roomObject = json.optJSONObject("room");
            int maxParticipants = roomObject.optInt("max_participants",20);
            int maxRooms = roomObject.optInt("max_rooms",20);
            ret = new RoomSettings(maxParticipants,maxRooms,client,context);
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Null keeps the current values, so a failed parse leaves the limits as they were.
     */
    private void copyFrom(final RoomSettings other) {
        if (other != null) {
            this.maxParticipants = other.maxParticipants;
            this.maxRooms = other.maxRooms;
        }
    }

    public void refresh() {
        this.client.get(RoomEndpoints.SettingsEndpoints.getSettingsPath(),0L,HttpURLConnection.HTTP_OK, new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Saved before parsing, so a response that fails to parse is still stored, and
                    // the next load falls back to defaults for it.
                    saveSettings(response);
                    final JSONObject settingsJson = new JSONObject(response);
                    final RoomSettings retrievedSettings = RoomSettings.fromJson(settingsJson.getJSONObject("settings"),client,context);
                    copyFrom(retrievedSettings);
                } catch (Exception e) {
                    // do nothing
                }
            }

            @Override
            public void onDone() {

            }

            // Errors are ignored and the current limits stay in place.
            @Override
            public void onError(int statusCode, String response, String body) {

            }

            @Override
            public void onException(Throwable e) {

            }
        }, this);
    }
}
