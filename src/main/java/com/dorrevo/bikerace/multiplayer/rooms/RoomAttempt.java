/*
 * Tracks one player's attempt on a room turn and keeps it in step with the server. It holds the
 * ids, the session and playable-window deadlines, their durations, the ad-extension allowance, the
 * attempt count, and the best and last times. start, finish and extend each send a PUT through
 * ApiClient and share one RequestCallback. On success, the callback parses the response's
 * "attempt", merges it into this object through mergeFrom, and then notifies the listener passed
 * to the latest call. getState compares NTP time against the season end and the two deadlines.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.network.RequestCallback;
import com.dorrevo.clock.NtpTime;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONObject;

/**
 * Represents a single attempt of a player on a turn.
 * Encapsulates everything regarding an attempt: start, finish, extend max time, etc.
 */
public class RoomAttempt {

    private Room room;
    private ApiClient api;
    private String id;
    private String membershipId;
    private String turnId;

    /**
     * Parsed from ISO strings in fromJson; the getters and getState dereference these, so they
     * must be non-null.
     */
    private Date playableWindowEndsAt;
    private Date sessionEndsAt;
    private int playableWindowDuration;
    private int sessionDuration;

    private int count;
    /**
     * Remaining extensions earned by ads; isPlayable, and through it extend, require it to be
     * above zero.
     */
    private int extendOnAdsCount;
    /**
     * Both times are -1 when the server response omits them.
     */
    private double bestTime;
    private double lastTime;

    /**
     * Each start, finish or extend overwrites this, so when requests overlap, every response
     * reports to the latest listener.
     */
    private AttemptListener listener;
    private RequestCallback callback = new RequestCallback() {
        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // If "attempt" is absent, optJSONObject gives null, fromJson catches the resulting
                // exception and returns null, mergeFrom ignores it, and onSuccess still fires.
                JSONObject attemptJson = jsonResponse.optJSONObject("attempt");
                RoomAttempt attempt = RoomAttempt.fromJson(attemptJson, room, turnId, api);
                mergeFrom(attempt);

                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(e);
                if (listener != null) {
                    listener.onFailure(-1, "Failed to connect to our servers. Please check your internet connection and try again.");
                }
            }
        }

        @Override
        public void onDone() {
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onError(int statusCode, String response, final String message) {
            if (listener != null) {
                listener.onFailure(statusCode, parseErrorMessage(message));
            }
        }

        @Override
        public void onException(Throwable t) {
            if (listener != null) {
                String message = "Failed to connect to our servers. Please check your internet connection and try again.";
                listener.onFailure(-1, message);
            }
        }

    };

    private RoomAttempt(
        String aId,
        String aMembershipId,
        String aTurnId,
        int aSessionDuration,
        int aPlayableWindowDuration,
        Date aPlayableWindowEndsAt,
        Date aSessionEndsAt,
        int aAllowedExtendCount,
        int aCount,
        double aBestTime,
        double aLastTime,
        Room aRoom,
        ApiClient aApi)
    {
        this.id = aId;
        this.membershipId = aMembershipId;
        this.turnId = aTurnId;
        this.sessionDuration = aSessionDuration;
        this.playableWindowDuration = aPlayableWindowDuration;
        this.playableWindowEndsAt = aPlayableWindowEndsAt;
        this.sessionEndsAt = aSessionEndsAt;
        this.extendOnAdsCount = aAllowedExtendCount;
        this.count = aCount;
        this.bestTime = aBestTime;
        this.lastTime = aLastTime;
        this.room = aRoom;
        this.api = aApi;
    }

    /**
     * Returns the "message" field of a JSON error body: {"message":"Turn closed"} gives "Turn
     * closed", while non-JSON text or a body without "message" gives the default text.
     */
    private String parseErrorMessage(String response) {
        String message = "Failed to connect to our servers. Please check your internet connection and try again.";
        try {
            JSONObject jsonResponse = new JSONObject(response);
            message = jsonResponse.getString("message");
        } catch (Exception e) {
            //Nothing to do here. Just use the default message.
        }
        return message;
    }

    public int getPlayableWindowDuration() {
        return playableWindowDuration;
    }

    /** Seconds a started race session lasts. */
    public int getSessionDuration() {
        return sessionDuration;
    }

    public long getPlayableWindowEndsAt() {
        return playableWindowEndsAt.getTime();
    }

    public long getSessionEndsAt() {
        return sessionEndsAt.getTime();
    }

    public double getBestTime() {
        return bestTime;
    }

    /**
     * An attempt can be extended only while extensions remain and the room shows video ads.
     */
    public boolean isPlayable() {
        return extendOnAdsCount > 0 && room.isShowVideoAds();
    }

    public void setRoom(Room aRoom) {
        this.room = aRoom;
    }

    public static enum AttemptState {
        READY,
        WAITING,
        ACTIVE,
        INVALID
    }

    /**
     * The season end is checked first, so an ended season is INVALID whatever the deadlines say.
     * With session end 200 and window end 150: now 100 gives ACTIVE, 160 gives WAITING, and 210
     * gives READY.
     */
    public AttemptState getState() {
        long now = NtpTime.currentTime().getTime();
        long sessionEndsAt = this.sessionEndsAt.getTime();
        long playableWindowEndsAt = this.playableWindowEndsAt.getTime();

        Season season = room.getSeason();
        if (season != null && season.getEndsAt() < now) {
            return AttemptState.INVALID;
        }

        if (sessionEndsAt < now) {
            return AttemptState.READY;
        }

        if (sessionEndsAt > now && playableWindowEndsAt <= now) {
            return AttemptState.WAITING;
        }

        if (sessionEndsAt > now && playableWindowEndsAt > now) {
            return AttemptState.ACTIVE;
        }

        return AttemptState.INVALID;
    }

    public long getRemainingMillis() {
        long now = NtpTime.currentTime().getTime();
        // Clamped at zero: a window that ended at 1000 gives 0 at 1500, not -500.
        long remaining = getPlayableWindowEndsAt() - now;
        return remaining > 0 ? remaining : 0;
    }


    /**
     * Missing numbers become 0, missing times -1, and turn_id falls back to aTurnId; any
     * exception, for instance from timestamp parsing, makes this return null.
     */
    public static RoomAttempt fromJson(JSONObject json, Room aRoom, String aTurnId, ApiClient aApi) {
        RoomAttempt attempt = null;
        try {
            String id = json.optString("id");
            String turnId = json.optString("turn_id", aTurnId);
            String membershipId = json.optString("membership_id");
            String sessionEndAt = json.optString("session_ends_at");
            String playableWindowAt = json.optString("playable_window_ends_at");
            int sessionDuration = json.optInt("session_duration");
            int duration = json.optInt("playable_window_duration");
            int allowedExtendCount = json.optInt("playable_window_allow_extend_on_ads_count");
            int count = json.optInt("count");
            double bestTime = json.optDouble("best_time", -1d);
            double lastTime = json.optDouble("last_time", -1d);


            Date playableWindowEndsAt = new Date(FestResources.parseIsoTimestamp(playableWindowAt));
            Date sessionEndsAt = new Date(FestResources.parseIsoTimestamp(sessionEndAt));

            attempt = new RoomAttempt(id, membershipId, turnId, sessionDuration, duration, playableWindowEndsAt, sessionEndsAt, allowedExtendCount, count, bestTime, lastTime, aRoom, aApi);
        } catch (Exception e) {

        }

        return attempt;
    }

    void mergeFrom(RoomAttempt other) {
        if (other == null) {
            return;
        }

        // Ids are compared by value. A different id takes every field
        // from other, nulls included.
        if (this.id == null ? other.id != null : !this.id.equals(other.id)) {
            this.id = other.id;
            this.membershipId = other.membershipId;
            this.turnId = other.turnId;
            this.playableWindowEndsAt= other.playableWindowEndsAt;
            this.sessionEndsAt = other.sessionEndsAt;
            this.sessionDuration = other.sessionDuration;
            this.playableWindowDuration = other.playableWindowDuration;
            this.extendOnAdsCount = other.extendOnAdsCount;
            this.count = other.count;
            this.bestTime = other.bestTime;
            this.lastTime = other.lastTime;

        } else {
            if (this.membershipId == null) {
                this.membershipId = other.membershipId;
            }

            if (this.turnId == null) {
                this.turnId = other.turnId;
            }

            // Same id: a non-null date from the server replaces ours, and a null one replaces ours
            // only when ours is null.
            if (this.playableWindowEndsAt == null || other.playableWindowEndsAt != null) {
                this.playableWindowEndsAt = other.playableWindowEndsAt;
            }

            if (this.sessionEndsAt == null || other.sessionEndsAt != null) {
                this.sessionEndsAt = other.sessionEndsAt;
            }

            // A zero or negative duration, which is what fromJson yields for a missing key, never
            // overwrites a known duration.
            if (other.sessionDuration > 0) {
                this.sessionDuration = other.sessionDuration;
            }

            if (other.playableWindowDuration > 0) {
                this.playableWindowDuration = other.playableWindowDuration;
            }

            // count only grows and bestTime only falls; a bestTime of zero or less is none.
            // lastTime and the extension count always take the server value.
            if (this.count < other.count ) {
                this.count = other.count;
            }

            if (other.bestTime > 0 && (this.bestTime <= 0 || this.bestTime > other.bestTime)) {
                this.bestTime = other.bestTime;
            }

            this.lastTime = other.lastTime;
            this.extendOnAdsCount = other.extendOnAdsCount;

        }
    }

    /**
     * Sends no body and expects 201; the id comes from the merged response. room.getSeason() must
     * be non-null here.
     */
    public void start(AttemptListener aListener) {
        this.listener = aListener;

        api.put(RoomEndpoints.AttemptEndpoints.startSessionUrl(room.getGroupId(), room.getSeason().getId(), turnId), null,
            HttpURLConnection.HTTP_CREATED, callback, new Object[]{this}
        );
    }

    /**
     * Sends {"attempt":{"time":time}} and expects 200; if building the request throws, the error
     * is logged and the listener is never called.
     */
    public void finish(double time, AttemptListener aListener) {
        try {
            this.listener = aListener;

            JSONObject attemptJson = new JSONObject();
            attemptJson.put("time", time);

            JSONObject body = new JSONObject();
            body.put("attempt", attemptJson);

            api.put(RoomEndpoints.AttemptEndpoints.attemptUrl(room.getGroupId(), room.getSeason().getId(), turnId, id), body.toString(),
                HttpURLConnection.HTTP_OK, callback, new Object[]{this}
            );
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
        }
    }

    public void extend(AttemptListener aListener) {

        // When no extension is available this does nothing: the listener is neither stored nor
        // called.
        if (isPlayable()) {
            this.listener = aListener;

            api.put(RoomEndpoints.AttemptEndpoints.extendUrl(room.getGroupId(), room.getSeason().getId(), turnId, id), null,
                HttpURLConnection.HTTP_OK, callback, new Object[]{this}
            );
        }
    }


    /**
     * A failure status of -1 means no HTTP status: parsing failed or the request threw.
     */
    public interface AttemptListener {

        void onSuccess();
        void onFailure(int statusCode, String message);
    }

}
