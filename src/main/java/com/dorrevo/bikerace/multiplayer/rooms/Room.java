/*
 * Holds one room's state for the current player and talks to the room endpoints through the
 * ApiClient. fromJson builds an instance from a room object, pulling turn, season and membership
 * fields out of nested objects and falling back to defaults when they are missing. refresh,
 * fetchMembers and updateShowVideoAds later overwrite fields of that same instance from server
 * responses, and merge folds another instance into it. Network results come back through the small
 * callback interfaces declared inside. addMembers and removeMembers report only to their callback
 * and leave the stored member list as it is.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

import android.util.Log;

import com.dorrevo.bikerace.network.RequestCallback;
import com.dorrevo.bikerace.fest.FestResources;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room as seen by the current player: identity, owner, the current turn and season timing,
 * and the player's own membership. Instances are built by fromJson and then updated in place by
 * refresh and merge, so references that are already held see the new data.
 */
public class Room {

    /**
     * Room id placed in every endpoint URL; merge compares it to choose between a field-by-field
     * merge and a full overwrite.
     */
    private String groupId;
    /**
     * Null until refresh parses a season or merge copies one in; later refreshes merge into the
     * existing object instead of replacing it.
     */
    private Season season;

    /**
     * Set by fromJson from current_attempt, by setCurrentAttempt only with non-null values, and by
     * merge, which also points the attempt back at this room.
     */
    private RoomAttempt currentAttempt;
    private String groupName;
    /**
     * Starts as an empty read-only list; fetchMembers replaces it with the server list, which is
     * null when the response has no memberships array.
     */
    private List<RoomEntry> members = Collections.unmodifiableList(new ArrayList<RoomEntry>());
    private ApiClient client;
    /**
     * Null when fromJson finds no readable current_turn; refresh replaces it only when the last
     * turn has a positive end time.
     */
    private Date turnEndsAt;
    /**
     * Season end in epoch milliseconds, 0 when unknown; merge treats any value <= 0 as unset.
     */
    private long seasonEndMillis;

    private String membershipId;

    /**
     * fromJson keeps -1 both when there is no current_membership and when its position is JSON
     * null.
     */
    private int position; // position of the current membership, -1 if none

    /**
     * fromJson sets epoch 0 when there is no membership and clamps negative parsed times to 0.
     */
    private Date lastAttemptAt;
    private String turnId;
    private String seasonId;
    /**
     * Compared by id with RoomsManager's room snapshot in isOwner; refresh replaces it only when
     * the response carries an owner object.
     */
    private RoomGroup owner;

    /**
     * Read from current_membership.play_count, 0 when absent; merge always copies it from the
     * other room.
     */
    private int playCount;
    public int getPlayCount() { return playCount; }

    /**
     * Used by refresh; onError receives the HTTP status with the server's message, or -1 with a
     * generic message when parsing, the transport or the request setup fails.
     */
    public interface GroupCallback {
        void onSuccess(Room room);
        void onError(int code, String message);
    }

    /**
     * Used by fetchMembers; the list passed to onSuccess is null when the response has no
     * memberships array.
     */
    public interface MembersCallback {
        void onSuccess(List<RoomEntry> members);
        void onFailure();
    }

    /**
     * Used by addMembers; the list is null when the response has no memberships array.
     */
    public interface MembersListCallback {
        void onSuccess(List<RoomEntry> members);
        void onFailure();
    }

    /**
     * Used by removeMembers; onSuccess carries no data because the response body is ignored.
     */
    public interface LeaveCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Used by updateShowVideoAds; onSuccess receives the flag as the server echoes it back.
     */
    public interface VideoAdsCallback {
        void onSuccess(boolean showAds);
        void onError(int code, String message);
    }

    /**
     * Package-private, so code outside this package creates rooms through fromJson; season and
     * currentAttempt stay null until set later.
     */
    Room(ApiClient client, final String id, final String name, Date turnEnd, long seasonEnd,
               final String membershipId, final int position, final RoomGroup owner, final int playCount,
               final String turn, final String seasonId, final Date lastAttemptAt, final boolean showVideoAds) {
        this.groupId = id;
        this.groupName = name;
        this.client = client;
        this.turnEndsAt = turnEnd;
        this.membershipId = membershipId;
        this.position = position;
        this.owner = owner;
        this.playCount = playCount;
        this.turnId = turn;
        this.seasonId = seasonId;
        this.lastAttemptAt = lastAttemptAt;
        this.seasonEndMillis = seasonEnd;
        this.showVideoAds = showVideoAds;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public Season getSeason() {
        return this.season;
    }

    public Date getTurnEndsAt() {
        return this.turnEndsAt;
    }

    public long getSeasonEnd() {
        return this.seasonEndMillis;
    }

    public String getMembershipId() { return this.membershipId; }

    public int getPosition() {
        return this.position;
    }

    /**
     * May return null after fetchMembers got no memberships array; the initial list is read-only.
     */
    public List<RoomEntry> getMembers() {
        return this.members;
    }

    public String getSeasonId() { return this.seasonId; }

    public String getTurnId() { return this.turnId; }

    /**
     * True only when the RoomsManager snapshot and owner are both non-null and their ids match;
     * equals is called on the snapshot's id.
     */
    public boolean isOwner() {
        final RoomGroup currentRoom = RoomsManager.getInstance().getRoomSnapshot();
        return ((currentRoom != null) && (owner != null) && currentRoom.getId().equals(owner.getId()));
    }
    /**
     * Fetches this room's landing info and updates season, turn, owner and the ad flag in place
     * before calling back with this same instance.
     */
    public void refresh(final GroupCallback callback) {
        try {
            // 200 (HTTP OK) is the expected status; the 0L and trailing null are passed straight
            // through to ApiClient.get.
            this.client.get(RoomEndpoints.RoomUrls.landingInfoUrl(groupId), 0L,
                    HttpURLConnection.HTTP_OK,new RequestCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject groupObject = new JSONObject(response);
                                JSONObject roomObject = groupObject.getJSONObject("room");
                                final Season upd = Season.parseSeason(roomObject.getJSONObject("season"),
                                        Room.this,client);
                                // The first refresh adopts the parsed season; later ones merge
                                // into the existing object so anyone holding it sees the update.
                                if (season == null) {
                                    season = upd;
                                } else {
                                    season.mergeFrom(upd);
                                }
                                final Turn seasonLastTurn = season.getLastTurn();
                                // A missing last turn or a non-positive end time leaves turnEndsAt
                                // unchanged, e.g. an end time of 0 keeps the previous date.
                                long endsAt = (seasonLastTurn != null) ? seasonLastTurn.getEndsAt() : 0L;
                                if (endsAt > 0) {
                                    turnEndsAt = new Date(endsAt);
                                }
                                // Season id and end are always overwritten from the season, while
                                // the turn id changes only when a last turn exists.
                                seasonId = season.getId();
                                seasonEndMillis = season.getEndsAt();
                                if (seasonLastTurn != null) {
                                    turnId = seasonLastTurn.getId();
                                }
                                final JSONObject currentOwnerObject = roomObject.optJSONObject("owner");
                                RoomGroup updatedOwner = null;
                                if (currentOwnerObject != null) {
                                    final String ownerId = currentOwnerObject.getString("player_id");
                                    final String ownerName = currentOwnerObject.getString("player_name");
                                    updatedOwner = new RoomGroup(ownerId,ownerName);
                                }
                                // A response without an owner keeps the previous owner instead of
                                // clearing it.
                                if (updatedOwner != null) {
                                    owner = updatedOwner;
                                }
                                // Defaults to true when the key is missing.
                                final boolean updatedShowVideoAds = roomObject.optBoolean("show_video_ads", true);
                                showVideoAds = updatedShowVideoAds;
                                Turn lastTurn = season.getLastTurn();
                                // Room ids are cached in RoomsManager only once the latest turn
                                // reports a best time.
                                if (lastTurn != null && lastTurn.hasBestTime()) {
                                    RoomsManager.getInstance().cacheRoomIds(Room.this);
                                }
                                if (callback != null) {
                                    callback.onSuccess(Room.this);
                                }
                            } catch (JSONException e) {
                                // A missing required key such as room, season or an owner field
                                // lands here with code -1.
                                if (callback != null) {
                                    callback.onError(-1,"Couldn't update the group data. Please check your internet connection.");
                                }
                            }
                        }

                        @Override
                        public void onDone() {
                            // Treated as success and hands back the room as it stands, without
                            // parsing anything.
                            callback.onSuccess(Room.this);
                        }

                        @Override
                        public void onError(int statusCode, String response, String body) {
                            if (callback != null) {
                                // The server's message field is preferred over the generic text;
                                // see parseErrorMessage.
                                callback.onError(statusCode,parseErrorMessage(body));
                            }
                        }

                        @Override
                        public void onException(Throwable e) {
                            if (callback != null) {
                                callback.onError(-1,"Couldn't update the group data. Please check your internet connection.");
                            }
                        }
                    },null);
        } catch (Exception e) {
            // Catches anything thrown synchronously by the get call itself, so the callback still
            // hears about it.
            if (callback != null) {
                callback.onError(-1,"Couldn't update the group data. Please check your internet connection.");
            }
        }
    }

    /**
     * Returns the body's message string, or the generic text when the body is null, not JSON or
     * has no message key; e.g. a body of {'message':'Room full'} yields Room full.
     */
    private String parseErrorMessage(String body) {
        String message = "Couldn't update the group data. Please check your internet connection.";
        try {
            JSONObject json = new JSONObject(body);
            message = json.getString("message");
        } catch (Exception exception) {
            // nothing to do here;
        }
        return message;
    }

    /**
     * Each map entry becomes one membership with id, name and membership_type 0. An empty map
     * sends an empty array. The post passes 201, the HTTP Created status. The returned list goes
     * only to the callback, and this room's members field is left unchanged.
     */
    public void addMembers(final Map<String,String> newMembers, final MembersListCallback callback) {
        try {
            final JSONArray members = new JSONArray();
            // Array order follows the map's iteration order.
            for (final String id : newMembers.keySet()) {
                final JSONObject member = new JSONObject();
                member.put("player_id",id);
                member.put("player_name",newMembers.get(id));
                member.put("membership_type", 0);
                members.put(member);
            }
            final JSONObject body = new JSONObject();
            body.put("memberships", members);
            // The trailing this argument is passed through to ApiClient.post unchanged.
            this.client.post(RoomEndpoints.MembershipEndpoints.membershipsUrl(this.groupId),
                            body.toString(),null,HttpURLConnection.HTTP_CREATED, new RequestCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                final JSONObject json = new JSONObject(response);
                                // A missing memberships array gives the callback null rather than
                                // an empty list.
                                final JSONArray membersJson = json.optJSONArray("memberships");
                                List<RoomEntry> membersList = null;
                                if (membersJson != null) {
                                    membersList = new ArrayList<RoomEntry>(membersJson.length());
                                    for (int i = 0; i < membersJson.length(); i++) {
                                        final RoomEntry member = RoomEntry.fromJson(membersJson.getJSONObject(i),
                                                Room.this,client);
                                        membersList.add(member);
                                    }
                                }
                                if (callback != null) {
                                    callback.onSuccess(membersList);
                                }
                            } catch (JSONException e) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        }

                        @Override
                        public void onDone() {
                            // A done signal is not handled here; it throws
                            // UnsupportedOperationException to whatever invokes the callback.
                            throw new UnsupportedOperationException();
                        }

                        @Override
                        public void onError(int statusCode, String response, String body) {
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
                    }, this);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Posts the ids to the delete endpoint and expects 204 No Content, ignoring the response body
     * and leaving members unchanged. An empty list sends an empty membership_ids array; a null
     * list throws inside the try and ends in onFailure.
     */
    public void removeMembers(final List<String> membersToBeRemoved, final LeaveCallback callback) {
        try {
            final JSONArray idsJson = new JSONArray();
            for (final String id : membersToBeRemoved) {
                idsJson.put(id);
            }
            final JSONObject body = new JSONObject();
            body.put("membership_ids",idsJson);
            this.client.post(RoomEndpoints.MembershipEndpoints.deleteMembershipsUrl(this.groupId),
                    body.toString(),null,HttpURLConnection.HTTP_NO_CONTENT,
                    new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onDone() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void onError(int statusCode, String response, String body) {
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
            }, this);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Sends the flag with a PUT to the room URL and stores the value echoed back in
     * room.show_video_ads rather than the requested one, so the two can differ. The error,
     * exception and done branches call callback without a null check, so callback must be
     * non-null.
     */
    public void updateShowVideoAds(final boolean show, final VideoAdsCallback callback) {
        try {
            final JSONObject body = new JSONObject();
            body.put("show_video_ads",show);
            this.client.put(RoomEndpoints.RoomUrls.roomUrl(this.groupId), body.toString(),HttpURLConnection.HTTP_OK,new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        final JSONObject jsonResponse = new JSONObject(response);
                        final JSONObject roomJson = jsonResponse.getJSONObject("room");
                        // A response without a boolean show_video_ads falls into the catch below
                        // and leaves the stored flag unchanged.
                        final boolean showAds = roomJson.getBoolean("show_video_ads");
                        showVideoAds = showAds;
                        if (callback != null) {
                            callback.onSuccess(showAds);
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError(-1,"Couldn't update the group data. Please check your internet connection.");
                        }
                    }
                }

                @Override
                public void onDone() {
                    // A done signal without a response is reported as an error with code -1.
                    callback.onError(-1,"Couldn't update the group data. Please check your internet connection.");
                }

                @Override
                public void onError(int statusCode, String response, String body) {
                    callback.onError(statusCode,parseErrorMessage(body));
                }

                @Override
                public void onException(Throwable e) {
                    callback.onError(-1,"Couldn't update the group data. Please check your internet connection.");
                }
            }, new Object[] {  });
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(-1,"Couldn't update the group data. Please check your internet connection.");
            }
        }
    }

    /**
     * Replaces members with the server list on every successful parse, including null when
     * memberships is absent, and hands that same list to the callback. Errors leave members
     * unchanged, and unlike refresh, nothing here catches an exception thrown by get itself.
     */
    public void fetchMembers(final MembersCallback callback) {
        this.client.get(RoomEndpoints.MembershipEndpoints.membershipsUrl(this.groupId),0L,HttpURLConnection.HTTP_OK,
                new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    final JSONObject jsonResponse = new JSONObject(response);
                    final JSONArray membersJson = jsonResponse.optJSONArray("memberships");
                    List<RoomEntry> returnedMembers = null;
                    if (membersJson != null) {
                        returnedMembers = new ArrayList<RoomEntry>(membersJson.length());
                        for (int i = 0; i < membersJson.length(); i++) {
                            final RoomEntry member = RoomEntry.fromJson(membersJson.getJSONObject(i),Room.this,client);
                            returnedMembers.add(member);
                        }
                    }
                    // Assigned before the callback so getMembers called from within it already
                    // returns the new list.
                    members = returnedMembers;
                    if (callback != null) {
                        callback.onSuccess(returnedMembers);
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            // A done signal is ignored, so the callback is not called for it.
            @Override
            public void onDone() {
            }

            @Override
            public void onError(int statusCode, String response, String body) {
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
        },null);
    }

    public boolean isShowVideoAds() {
        return this.showVideoAds;
    }

    /**
     * fromJson and refresh default it to true when the key is absent; updateShowVideoAds stores
     * the server's echoed value.
     */
    private boolean showVideoAds;

    /**
     * A missing id or name, or a current_membership lacking id, position or last_attempt_at, makes
     * it return null. Problems with current_turn, current_season or current_attempt are swallowed
     * and leave defaults of null dates and ids and a season end of 0. Example: current_membership
     * {id 'm1', position null, play_count 3} gives position -1 and playCount 3.
     */
    public static Room fromJson(final JSONObject json, final ApiClient client) {
        try {
            final String id = json.getString("id");
            final String name = json.getString("name");
            String currentTurnEndsStr = null;
            String currentTurnIdStr = null;
            Date turnEnds = null;
            try {
                // getJSONObject throws rather than returning null for a missing key, so the catch
                // handles an absent current_turn; if parsing ends_at throws, the id read just
                // before is kept while turnEnds stays null.
                JSONObject currentTurnObject = json.getJSONObject("current_turn");
                if (currentTurnObject != null) {
                    currentTurnEndsStr = currentTurnObject.getString("ends_at");
                    currentTurnIdStr = currentTurnObject.getString("id");
                    long ends = FestResources.parseIsoTimestamp(currentTurnEndsStr);
                    turnEnds = new Date(ends);
                }
            } catch (Exception e) {
                // nothing to do here
            }
            long seasonEnds = 0L;
            String currentSeasonIdStr = null;
            try {
                // Same pattern as the turn block: the season id is kept even if parsing ends_at
                // throws, and seasonEnds then stays 0.
                JSONObject currentSeasonObject = json.getJSONObject("current_season");
                if (currentSeasonObject != null) {
                    String currentSesaonEndsStr = currentSeasonObject.getString("ends_at");
                    String seasonIdStr = currentSeasonObject.getString("id");
                    currentSeasonIdStr = seasonIdStr;
                    seasonEnds = FestResources.parseIsoTimestamp(currentSesaonEndsStr);
                }
            } catch (Exception e) {
                // nothing to do here
            }
            String membershipId = null;
            int position = -1;
            JSONObject membership = null;
            try {
                membership = json.getJSONObject("current_membership");
            } catch (Exception e) {
                // nothing to do here
            }
            int playCount = 0;
            Date lastAttemptAt = new Date(0L);
            if (membership != null) {
                membershipId = membership.getString("id");
                // Read with get, so the key must be present; JSON null keeps -1, and any other
                // value is cast to Integer.
                Object positionObject = membership.get("position");
                playCount = membership.optInt("play_count");
                if (!JSONObject.NULL.equals(positionObject)) {
                    position = (Integer)positionObject;
                }
                String lastAttemptAtStr = membership.getString("last_attempt_at");
                long attemptAtInMillis = FestResources.parseIsoTimestamp(lastAttemptAtStr);
                // Negative parsed times are clamped, e.g. -5000 becomes epoch 0.
                if (attemptAtInMillis < 0L) {
                    attemptAtInMillis = 0L;
                }
                if (attemptAtInMillis < 0L) {
                    Log.d("","");
                }
                lastAttemptAt = new Date(attemptAtInMillis);
            }
            final JSONObject ownerJson = json.optJSONObject("owner");
            RoomGroup owner = null;
            if (ownerJson != null) {
                final String ownerId = ownerJson.getString("player_id");
                final String ownerName = ownerJson.getString("player_name");
                owner = new RoomGroup(ownerId,ownerName);
            }
            // Defaults to true when the key is missing.
            boolean showVideoAds = json.optBoolean("show_video_ads", true);
            final Room ret = new Room(client,id,name,
                    turnEnds,seasonEnds,membershipId,position,owner,playCount,currentTurnIdStr,
                    currentSeasonIdStr,lastAttemptAt,showVideoAds);
            try {
                // optJSONObject gives null for a missing key; any exception from
                // RoomAttempt.fromJson leaves currentAttempt null and the room is still returned.
                ret.currentAttempt = RoomAttempt.fromJson(json.optJSONObject("current_attempt"),ret,null,client);
            } catch (Exception e) {

            }
            return ret;
        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * Folds other into this instance so references already held see the new data; null is ignored.
     * With the same id, most nullable fields take other's value when it is set or when this one is
     * unset, members and owner are filled only when missing here, and membership fields and the ad
     * flag always come from other. With a different id, all state except the client is copied,
     * turning this object into the other room.
     */
    void merge(final Room other) {
        if (other == null) {
            return;
        }
        if (groupId.equals(other.groupId)) {
            // Example: this name 'A' with other name '' keeps 'A'; other name 'B' replaces it; a
            // null name here takes other's even if it is null too.
            if ((this.groupName == null) || ((other.groupName!= null) && (other.groupName.length() > 0))) {
                this.groupName = other.groupName;
            }
            if (this.season == null) {
                this.season = other.season;
            } else {
                this.season.mergeFrom(other.season);
            }
            if (this.members == null) {
                this.members = other.members;
            }
            if (this.owner == null) {
                this.owner = other.owner;
            }
            if ((this.currentAttempt == null) || (other.currentAttempt != null)) {
                this.currentAttempt = other.currentAttempt;
                if (this.currentAttempt != null) {
                    // Re-points the adopted attempt at this room, since it may still refer to
                    // other.
                    this.currentAttempt.setRoom(this);
                }
            }
            if ((this.lastAttemptAt == null) || (other.lastAttemptAt != null)) {
                this.lastAttemptAt = other.lastAttemptAt;
            }
            if ((this.turnEndsAt == null) || (other.turnEndsAt != null)) {
                this.turnEndsAt = other.turnEndsAt;
            }
            // Example: this 5000 and other 0 keeps 5000; this 0 and other 0 stays 0; other 7000
            // always wins.
            if ((this.seasonEndMillis <= 0) || (other.seasonEndMillis > 0)) {
                this.seasonEndMillis = other.seasonEndMillis;
            }
            if ((this.seasonId == null) || (other.seasonId != null)) {
                this.seasonId = other.seasonId;
            }
            if ((this.turnId == null) || (other.turnId != null)) {
                this.turnId = other.turnId;
            }
            // Always copied, even when other had no membership and so carries position -1 and a
            // null membershipId.
            this.playCount = other.playCount;
            this.position = other.position;
            this.membershipId = other.membershipId;
            this.showVideoAds = other.showVideoAds;
        } else {
            this.groupId = other.groupId;
            this.groupName = other.groupName;
            this.season = other.season;
            this.members = other.members;
            this.currentAttempt = other.currentAttempt;
            if (this.currentAttempt != null) {
                this.currentAttempt.setRoom(this);
            }
            this.owner = other.owner;
            this.lastAttemptAt = other.lastAttemptAt;
            this.playCount = other.playCount;
            this.position = other.position;
            this.membershipId = other.membershipId;
            this.turnEndsAt = other.turnEndsAt;
            this.seasonId = other.seasonId;
            this.turnId = other.turnId;
            this.seasonEndMillis = other.seasonEndMillis;
            this.showVideoAds = other.showVideoAds;
        }
    }

    /**
     * Null is ignored, so this cannot clear the attempt; unlike merge, it does not call setRoom on
     * the new attempt.
     */
    public void setCurrentAttempt(final RoomAttempt currentAttempt) {
        if (currentAttempt != null) {
            this.currentAttempt = currentAttempt;
        }
    }

    public RoomAttempt getCurrentAttempt() {
        return this.currentAttempt;
    }

    /**
     * Epoch milliseconds; 0 when fromJson found no membership or parsed a negative time.
     */
    public long getLastAttemptAt() {
        return lastAttemptAt.getTime();
    }

    /**
     * True when the current attempt is ACTIVE or READY, or WAITING and playable; false with no
     * attempt or any other state.
     */
    public boolean isActive() {
        boolean ret = false;
        if (currentAttempt != null) {
            final RoomAttempt.AttemptState state = currentAttempt.getState();
            ret = ((state == RoomAttempt.AttemptState.ACTIVE) || (state == RoomAttempt.AttemptState.READY) ||
                    ((state == RoomAttempt.AttemptState.WAITING) && currentAttempt.isPlayable()));
        }
        return ret;
    }

    /**
     * The result comes entirely from RoomsManager.isRoomStale for this room.
     */
    public boolean isJoined() {
        return RoomsManager.getInstance().isRoomStale(this);
    }
}
