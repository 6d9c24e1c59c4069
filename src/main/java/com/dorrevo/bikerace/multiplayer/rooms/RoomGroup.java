/*
 * Represents one room group for the local player: it registers or logs the player in, and lists,
 * creates and leaves rooms through an ApiClient. Requests that need no custom headers use the
 * credentials the constructor gives the client, namely the group id and the device's ANDROID_ID.
 * login and signup send their own signed headers instead. The joined flag and the last room-list
 * JSON live in the "brmg" SharedPreferences, keyed by group id. The rooms list is never mutated;
 * each change builds a new unmodifiable list and swaps the field. Callers therefore keep a
 * consistent snapshot, and parseRooms reuses existing Room objects where group ids match.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.network.RequestCallback;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomGroup {
    private String id;
    private String name;
    private SharedPreferences preferences;
    /**
     * Always an unmodifiable list that is replaced on each update. Code that holds an old
     * reference keeps the old contents.
     */
    private List<Room> rooms = Collections.unmodifiableList(new ArrayList<Room>());
    private String fbAccessToken;
    private ApiClient apiClient;
    private Context context;

    public interface SignupCallback {
        void onSuccess();

        void onFailure();
    }

    public interface RoomCallback {
        void onRoomCreated(Room room);

        void onFailure();
    }

    public interface RoomsCallback {
        void onRoomsLoaded(List<Room> rooms);

        void onFailure();
    }

    public interface LoginCallback {
        void onSuccess();

        void onFailure();
    }

    public interface LeaveCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Leaves preferences, apiClient and context null. Only the getters and findRoom work on an
     * instance built this way; the network and preference methods need the five-argument
     * constructor.
     */
    public RoomGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public RoomGroup(Context context, ApiClient apiClient, String id, String name, String fbAccessToken) {
        this.id = id;
        this.name = name;
        this.fbAccessToken = fbAccessToken;
        this.apiClient = apiClient;
        this.context = context;
        this.preferences = context.getSharedPreferences("brmg", Context.MODE_PRIVATE);
        // Loaded while rooms is still empty, so parseRooms finds nothing to merge and every cached
        // room is a fresh instance.
        this.rooms = Collections.unmodifiableList(loadCachedRooms());
        // Sets the default credentials on the given client, replacing any earlier ones. These
        // credentials apply to createRoom, refreshRooms and leaveRoom, which pass no headers.
        apiClient.setCredentials(id, getAndroidId());
    }

    private ArrayList<Room> loadCachedRooms() {
        ArrayList<Room> result = new ArrayList<Room>();

        String cache = preferences.getString("CACHED_ROOMS_" + id, null);
        if (cache != null) {
            try {
                // If the stored JSON cannot be parsed, the method returns the empty list, so a
                // damaged cache starts the group with no rooms.
                result = parseRooms(cache);
            } catch (JSONException e) {
            }
        }

        return result;
    }

    /**
     * Stores the server's raw response rather than re-serialized Room objects, so loadCachedRooms
     * parses it with the same code path as a live refresh.
     */
    private void saveCachedRooms(String cache) {
        if (cache != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("CACHED_ROOMS_" + id, cache);
            editor.apply();

            GeometryUtils.commitInBackground(preferences);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    /**
     * Linear search over the current snapshot, returning the first room whose getGroupId equals
     * the argument, or null if none matches. A null argument is passed to equals and matches
     * nothing.
     */
    public Room findRoom(String groupId) {
        for (Room room : rooms) {
            if (room.getGroupId().equals(groupId)) {
                return room;
            }
        }

        return null;
    }

    /**
     * The preference key is the group id followed by the device id, so the flag is per group and
     * per device.
     */
    public synchronized void resetJoined() {
        preferences.edit().putBoolean(id + getAndroidId(), false).apply();
        GeometryUtils.commitInBackground(preferences);
    }

    public boolean isJoined() {
        return preferences.getBoolean(id + getAndroidId(), false);
    }

    /**
     * Succeeds at once, with no request, when the joined flag is already set. Otherwise it posts
     * the player and sets the flag only after a 201 response.
     */
    public void login(final LoginCallback callback) {
        if (preferences.getBoolean(id + getAndroidId(), false)) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        try {
            JSONObject player = new JSONObject();
            player.put("name", name);
            player.put("id", id);
            player.put("token", getAndroidId());
            if (fbAccessToken != null && fbAccessToken.length() > 0) {
                player.put("fb_access_token", fbAccessToken);
            }

            JSONObject payload = new JSONObject();
            payload.put("player", player);

            // Whole seconds of NTP time; for example, 12,345,678 ms becomes "12345". The same
            // string is signed into Digest, so the server can check both values together.
            String ts = Long.toString(NtpTime.currentTime().getTime() / 1000);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Ts", ts);
            headers.put("Digest", signDigest(ts));
            // Credentials are repeated here because custom headers replace the ApiClient defaults
            // in sendRequest.
            headers.put("X-Oauth-User", id);
            headers.put("Token", getAndroidId());

            RequestCallback requestCallback = new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    preferences.edit().putBoolean(id + getAndroidId(), true).apply();
                    GeometryUtils.commitInBackground(preferences);

                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String error, String details) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onException(Throwable e) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onDone() {
                }
            };

            // Passing this as owner marks the group's cache entry stale on success, so the next
            // GET for this group goes to the server.
            this.apiClient.post(RoomEndpoints.PlayerEndpoints.playersPath(), payload.toString(), headers, HttpURLConnection.HTTP_CREATED, requestCallback, this);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Unlike login, the digest is signed over token rather than the group id, and X-Oauth-User is
     * the separate oauthUserId. On success it still sets the joined flag under this group's own
     * id.
     */
    public void signup(String username, String token, String oauthUserId, final SignupCallback callback) {
        try {
            JSONObject player = new JSONObject();
            player.put("name", username);
            // The player id sent here is the token argument, not the group id.
            player.put("id", token);
            player.put("token", getAndroidId());
            if (fbAccessToken != null && fbAccessToken.length() > 0) {
                player.put("fb_access_token", fbAccessToken);
            }

            JSONObject payload = new JSONObject();
            payload.put("player", player);

            String ts = Long.toString(NtpTime.currentTime().getTime() / 1000);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Ts", ts);
            headers.put("Digest", signDigestFor(ts, token));
            headers.put("X-Oauth-User", oauthUserId);
            headers.put("Token", getAndroidId());

            RequestCallback requestCallback = new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    preferences.edit().putBoolean(id + getAndroidId(), true).apply();
                    GeometryUtils.commitInBackground(preferences);

                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String error, String details) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onException(Throwable e) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onDone() {
                }
            };

            this.apiClient.post(RoomEndpoints.PlayerEndpoints.migratePlayersPath(), payload.toString(), headers, HttpURLConnection.HTTP_CREATED, requestCallback, this);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Posts with the default credentials and expects 201. The new room is read from the "room"
     * object in the response and appended to a copy of the current list.
     */
    public void createRoom(String roomName, final RoomCallback callback) {
        try {
            JSONObject room = new JSONObject();
            room.put("name", roomName);

            JSONObject payload = new JSONObject();
            payload.put("room", room);

            RequestCallback requestCallback = new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject json = new JSONObject(response).getJSONObject("room");

                        Room newRoom = Room.fromJson(json, apiClient);

                        // Copies the current snapshot and appends, so readers of the old list
                        // never see it change.
                        final ArrayList<Room> list = new ArrayList<Room>(rooms);
                        list.add(newRoom);
                        rooms = Collections.unmodifiableList(list);

                        if (callback != null) {
                            callback.onRoomCreated(newRoom);
                        }
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }

                @Override
                public void onError(int code, String error, String details) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onException(Throwable e) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onDone() {
                    throw new UnsupportedOperationException();
                }
            };

            // Any exception while building the JSON or queuing the request is reported as
            // onFailure.
            this.apiClient.post(RoomEndpoints.RoomUrls.roomsPath(), payload.toString(), null, HttpURLConnection.HTTP_CREATED, requestCallback, this);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Reports the new list on success. When ApiClient skips the GET as still fresh, onDone reports
     * the current snapshot instead, so the callback gets a list either way.
     */
    public void refreshRooms(final RoomsCallback callback) {
        try {
            RequestCallback requestCallback = new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        ArrayList<Room> list = parseRooms(response);
                        rooms = Collections.unmodifiableList(list);

                        if (callback != null) {
                            callback.onRoomsLoaded(rooms);
                        }

                        // Called after the callback, so the saved cache only ever holds a response
                        // that parsed without error.
                        saveCachedRooms(response);
                    } catch (JSONException e) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }

                @Override
                public void onError(int code, String error, String details) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onException(Throwable e) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onDone() {
                    if (callback != null) {
                        callback.onRoomsLoaded(rooms);
                    }
                }
            };

            // The null owner is wrapped into a one-element array. With maxAge 0 the cached result
            // expires as soon as it is stored, so this call nearly always reaches the server.
            this.apiClient.get(RoomEndpoints.RoomUrls.joinRoomPath(), 0, HttpURLConnection.HTTP_OK, requestCallback, null);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Sends a DELETE for the room's membership and expects 204. Only after that does it drop the
     * matching room from the snapshot.
     */
    public void leaveRoom(final Room room, final LeaveCallback callback) {
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                final ArrayList<Room> list = new ArrayList<Room>(rooms);
                for (Room r : list) {
                    if (r.getGroupId().equals(room.getGroupId())) {
                        // The loop stops right after the removal, so the iterator is never
                        // advanced over the changed list. Only the first room with that group id
                        // is removed.
                        list.remove(r);
                        rooms = Collections.unmodifiableList(list);
                        break;
                    }
                }

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String error, String details) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onException(Throwable e) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onDone() {
                throw new UnsupportedOperationException();
            }
        };
        this.apiClient.delete(RoomEndpoints.MembershipEndpoints.membershipUrl(room.getGroupId(), room.getMembershipId()), HttpURLConnection.HTTP_NO_CONTENT, requestCallback, this);
    }

    /**
     * Returns null when "id" or "name" is missing or not a string. The result has no client or
     * preferences, so it cannot make requests.
     */
    public static RoomGroup fromJson(JSONObject json) {
        try {
            String id = json.getString("id");
            String name = json.getString("name");

            return new RoomGroup(id, name);
        } catch (Exception e) {
            return null;
        }
    }

    private String signDigest(String ts) {
        return signDigestFor(ts, this.id);
    }

    // SHA-1 hex digest over the reversed id, timestamp, device id and shared key.
    private String signDigestFor(String ts, String fromID) {
        // Stays null, and is returned as the Digest header, when SHA-1 or UTF-8 is unavailable.
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();

            String prefix = "-/!";
            String suffix = "!/-";
            // The id is reversed before signing; for example, "abc" becomes "cba". The parts are
            // joined with underscores between the fixed prefix and suffix.
            String source = prefix + new StringBuilder(fromID).reverse().toString() + "_" + ts + "_" + getAndroidId() + "_" + getSharedKey() + suffix;

            byte[] data = source.getBytes("UTF-8");
            md.update(data);
            byte[] digest = md.digest();

            result = toHex(digest);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
        }

        return result;
    }

    /**
     * Read from system settings on every call. It is used as the token, in the joined-flag key and
     * inside the digest.
     */
    private String getAndroidId() {
        return Settings.Secure.getString(this.context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Existing room instances are updated in place and reused.
    private ArrayList<Room> parseRooms(String result) throws JSONException {
        // Throws JSONException when the body or its "rooms" array is malformed. The caller then
        // keeps its old snapshot.
        JSONObject roomsJson = new JSONObject(result);
        JSONArray availableRooms = roomsJson.getJSONArray("rooms");
        final ArrayList<Room> list = new ArrayList<Room>(availableRooms.length());
        for (int i = 0; i < availableRooms.length(); i++) {
            JSONObject roomJson = availableRooms.getJSONObject(i);
            Room newRoom = Room.fromJson(roomJson, apiClient);
            boolean processed = false;
            // Matches on group id. A room missing from the response is dropped from the result,
            // and the output order follows the response array.
            for (Room r : this.rooms) {
                if (newRoom.getGroupId().equals(r.getGroupId())) {
                    // Merges the fresh data into the old object, so code holding that Room sees
                    // the update without looking it up again.
                    r.merge(newRoom);
                    list.add(r);
                    processed = true;
                    break;
                }
            }

            if (!processed) {
                list.add(newRoom);
            }
        }
        return list;
    }

    /**
     * Staging builds sign with a fixed literal key. Other builds read the key from GameProgress's
     * third config string.
     */
    private static String getSharedKey() {
        if (BuildFlags.isStaging()) {
            return "user_signup_shared_key";
        }

        return GameProgress.getInstance().getConfigString3();
    }

    /**
     * Writes two lowercase hex digits per byte, with negative bytes formatted as their unsigned
     * value, so a 20-byte SHA-1 digest becomes 40 characters.
     */
    private static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }

        String digest = formatter.toString();
        formatter.close();
        return digest;
    }
}
