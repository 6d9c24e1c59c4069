/*
 * Builds the relative paths of the rooms API as plain strings. Ids are inserted verbatim through
 * %s, with no encoding, and a null id comes out as "null". The membership and attempt paths all
 * start from roomUrl, so roomUrl("g1") gives "/rooms/g1" as their common prefix.
 */
package com.dorrevo.bikerace.multiplayer.rooms;

class RoomEndpoints {

    public static final class RoomUrls {

        public static String roomsPath() {
            return "/rooms";
        }

        /**
         * Returns exactly the same path as roomsPath.
         */
        public static String joinRoomPath() {
            return "/rooms";
        }

        public static String roomUrl(String room) {
            return String.format("/rooms/%s", room);
        }

        public static String currentSeasonUrl(String room) {
            return String.format("/rooms/%s/current_season", room);
        }

        public static String currentTurnUrl(String room) {
            return String.format("/rooms/%s/current_turn", room);
        }

        public static String previousTurnsUrl(String room) {
            return String.format("/rooms/%s/previous_turns", room);
        }

        public static String landingInfoUrl(String room) {
            return String.format("/rooms/%s/landing_info", room);
        }

        public static String seasonUrl(String room, String season) {
            return String.format("/rooms/%s/seasons/%s", room, season);
        }

        public static String turnUrl(String room, String season, String turn) {
            return String.format("/rooms/%s/seasons/%s/turns/%s", room, season, turn);
        }

        public static String lastTurnUrl(String room, String season) {
            return String.format("/rooms/%s/seasons/%s/last_turn", room, season);
        }
    }

    public static final class PlayerEndpoints {
        public static String playersPath() {
            return "/players";
        }

        public static String migratePlayersPath() {
            return "/players/migrate";
        }
    }

    public static class SettingsEndpoints {
        public static String getSettingsPath() {
            return "/settings";
        }
    }

    public static class MembershipEndpoints {

        public static String membershipsUrl(String room) {
            return RoomUrls.roomUrl(room) + "/memberships";
        }

        public static String membershipUrl(String room, String membership) {
            return RoomUrls.roomUrl(room) + String.format("/memberships/%s", membership);
        }

        /**
         * "delete" is a literal segment under memberships, not an id.
         */
        public static String deleteMembershipsUrl(String room) {
            return RoomUrls.roomUrl(room) + "/memberships/delete";
        }
    }

    public static class AttemptEndpoints {

        /**
         * startSessionUrl("g","s","t") gives "/rooms/g/seasons/s/turns/t/attempts/start_session";
         * attemptUrl and extendUrl add the attempt id after "/attempts/".
         */
        public static String startSessionUrl(String room, String season, String turn) {
            return RoomUrls.roomUrl(room) + String.format("/seasons/%s/turns/%s/attempts/start_session", season, turn);
        }

        public static String attemptUrl(String room, String season, String turn, String attemptId) {
            return RoomUrls.roomUrl(room) + String.format("/seasons/%s/turns/%s/attempts/%s", season, turn, attemptId);
        }

        public static String extendUrl(String room, String season, String turn, String attemptId) {
            return RoomUrls.roomUrl(room) + String.format("/seasons/%s/turns/%s/attempts/%s/extend", season, turn, attemptId);
        }
    }

}
