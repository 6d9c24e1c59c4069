// Stand-in for the game's rooms REST API (groups with seasons and turns), at /api on this machine.
// Players register with POST /players (any Digest is accepted) and are known by the X-Oauth-User
// header after that (401 otherwise; GET /settings answers anyone). A room starts its first season and turn when created; a turn
// lasts TURN_MILLIS and a season numberOfTurns turns, both worked out from the clock. Turn rankings come from the best
// submitted times (points: players with a time + 1 - position); season rankings add the turns'
// points. Attempts: every member has one per turn (sent as current_attempt). start_session opens a
// session of SESSION_SECONDS with a playable window of WINDOW_SECONDS (201; an open session is
// answered as it is); times are taken while the window is open (plus GRACE_SECONDS for the race in
// progress); extend reopens the window once per session (the rewarded video). Membership types are
// the client's MembershipType positions: the creator is OWNER (0), added players REGULAR (2).
// Test hook: reset().
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RoomsApiServer {
    public static final int PORT = 8131;
    /** Membership types, as positions of the client's MembershipType. */
    private static final int OWNER = 0;
    private static final int REGULAR = 2;
    public static final int SESSION_SECONDS = 1800;
    public static final int WINDOW_SECONDS = 600;
    public static final int GRACE_SECONDS = 120;
    public static final int MAX_PARTICIPANTS = 20;
    public static final int MAX_ROOMS = 20;
    public static final int NUMBER_OF_TURNS = 7;
    /** How long a turn lasts. */
    public static final long TURN_MILLIS = 24L * 60 * 60 * 1000;

    private static final Object LOCK = new Object();
    private static final Map<String, String> players = new LinkedHashMap<>();
    private static final Map<String, Room> rooms = new LinkedHashMap<>();
    private static int nextId = 1;

    private RoomsApiServer() {
    }

    static final class Membership {
        String id;
        String playerId;
        String playerName;
        int type;
        long lastAttemptAt;
    }

    static final class Attempt {
        String id;
        String membershipId;
        String turnId;
        int count;
        int extended;
        long sessionEndsAt;
        long windowEndsAt;
        Double bestTime;
        Double lastTime;
    }

    static final class Turn {
        String id;
        int number;
        String track;
        long endsAt;
        final Map<String, Attempt> attempts = new LinkedHashMap<>();
    }

    static final class Season {
        String id;
        int number;
        long startsAt;
        final List<Turn> turns = new ArrayList<>();
    }

    static final class Room {
        String id;
        String name;
        String ownerId;
        boolean showVideoAds = true;
        final List<Membership> memberships = new ArrayList<>();
        final List<Season> seasons = new ArrayList<>();
    }

    /** Forgets every player and room. */
    public static void reset() {
        synchronized (LOCK) {
            players.clear();
            rooms.clear();
            nextId = 1;
        }
    }

    private static String newId() {
        return Integer.toString(nextId++);
    }

    private static String track(int turnNumber) {
        // World 1, levels 1..8 in turn.
        return "1_" + (1 + (turnNumber - 1) % 8);
    }

    /** Brings the room's seasons and turns up to now and returns the current season. */
    private static Season current(Room room) {
        long now = System.currentTimeMillis();
        Season season = room.seasons.isEmpty() ? null : room.seasons.get(room.seasons.size() - 1);
        if (season == null) {
            season = newSeason(room, now);
        }
        while (true) {
            Turn last = season.turns.get(season.turns.size() - 1);
            if (now < last.endsAt) {
                return season;
            }
            if (season.turns.size() >= NUMBER_OF_TURNS) {
                season = newSeason(room, last.endsAt);
            } else {
                addTurn(season, last.endsAt);
            }
        }
    }

    private static Season newSeason(Room room, long startsAt) {
        Season s = new Season();
        s.id = newId();
        s.number = room.seasons.size() + 1;
        s.startsAt = startsAt;
        room.seasons.add(s);
        addTurn(s, startsAt);
        return s;
    }

    private static void addTurn(Season season, long startsAt) {
        Turn t = new Turn();
        t.id = newId();
        t.number = season.turns.size() + 1;
        t.track = track(t.number);
        t.endsAt = startsAt + TURN_MILLIS;
        season.turns.add(t);
    }

    private static Membership membershipOf(Room room, String playerId) {
        for (Membership m : room.memberships) {
            if (m.playerId.equals(playerId)) {
                return m;
            }
        }
        return null;
    }

    // ---- rankings

    /** Attempts with a time, fastest first. */
    private static List<Attempt> timed(Turn turn) {
        List<Attempt> list = new ArrayList<>();
        for (Attempt a : turn.attempts.values()) {
            if (a.bestTime != null) {
                list.add(a);
            }
        }
        list.sort((x, y) -> Double.compare(x.bestTime, y.bestTime));
        return list;
    }

    private static Map<String, Integer> turnPoints(Room room, Turn turn) {
        Map<String, Integer> points = new LinkedHashMap<>();
        List<Attempt> timed = timed(turn);
        for (int i = 0; i < timed.size(); i++) {
            points.put(playerOfMembership(room, timed.get(i).membershipId), timed.size() - i);
        }
        return points;
    }

    private static String playerOfMembership(Room room, String membershipId) {
        for (Membership m : room.memberships) {
            if (m.id.equals(membershipId)) {
                return m.playerId;
            }
        }
        return null;
    }

    private static Map<String, Integer> seasonPoints(Room room, Season season, int upToTurns) {
        Map<String, Integer> points = new LinkedHashMap<>();
        for (int i = 0; i < Math.min(upToTurns, season.turns.size()); i++) {
            for (Map.Entry<String, Integer> e : turnPoints(room, season.turns.get(i)).entrySet()) {
                points.merge(e.getKey(), e.getValue(), Integer::sum);
            }
        }
        return points;
    }

    private static List<String> order(Map<String, Integer> points) {
        List<String> ids = new ArrayList<>(points.keySet());
        ids.sort((a, b) -> points.get(b) - points.get(a));
        return ids;
    }

    private static JsonObject player(String id) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("name", players.getOrDefault(id, id));
        return p;
    }

    private static JsonObject turnJson(Room room, Turn turn) {
        JsonObject t = new JsonObject();
        t.addProperty("id", turn.id);
        t.addProperty("track", turn.track);
        t.addProperty("turn_count", turn.number);
        t.addProperty("ends_at", HttpUtil.iso(turn.endsAt));
        JsonArray ranking = new JsonArray();
        Map<String, Integer> points = turnPoints(room, turn);
        for (Attempt a : timed(turn)) {
            String pid = playerOfMembership(room, a.membershipId);
            JsonObject r = new JsonObject();
            r.add("player", player(pid));
            r.addProperty("best_time", a.bestTime);
            r.addProperty("points", points.get(pid));
            ranking.add(r);
        }
        t.add("ranking", ranking);
        if (!points.isEmpty()) {
            JsonObject champion = new JsonObject();
            String first = order(points).get(0);
            champion.add("player", player(first));
            champion.addProperty("points", points.get(first));
            t.add("current_champion", champion);
        }
        return t;
    }

    private static JsonObject seasonJson(Room room, Season season, String playerId) {
        JsonObject s = new JsonObject();
        s.addProperty("id", season.id);
        s.addProperty("starts_at", HttpUtil.iso(season.startsAt));
        s.addProperty("ends_at", HttpUtil.iso(season.startsAt + NUMBER_OF_TURNS * TURN_MILLIS));
        s.addProperty("season_count", season.number);
        s.addProperty("number_of_turns", NUMBER_OF_TURNS);
        s.addProperty("results_updated", true);
        Map<String, Integer> points = seasonPoints(room, season, season.turns.size());
        Map<String, Integer> before = seasonPoints(room, season, season.turns.size() - 1);
        List<String> now = order(points);
        List<String> prev = order(before);
        JsonArray ranking = new JsonArray();
        JsonObject deltas = new JsonObject();
        for (String pid : now) {
            JsonObject r = new JsonObject();
            r.add("player", player(pid));
            r.addProperty("points", points.get(pid));
            ranking.add(r);
            int was = prev.indexOf(pid);
            deltas.addProperty(pid, was < 0 ? 0 : was - now.indexOf(pid));
        }
        for (Membership m : room.memberships) {
            if (!points.containsKey(m.playerId)) {
                JsonObject r = new JsonObject();
                r.add("player", player(m.playerId));
                r.add("points", JsonNull.INSTANCE);
                ranking.add(r);
            }
        }
        s.add("ranking", ranking);
        s.add("ranking_deltas", deltas);
        JsonArray turns = new JsonArray();
        for (Turn t : season.turns) {
            turns.add(turnJson(room, t));
        }
        s.add("turns", turns);
        if (!points.isEmpty()) {
            JsonObject champion = new JsonObject();
            champion.add("player", player(now.get(0)));
            champion.addProperty("points", points.get(now.get(0)));
            s.add("current_champion", champion);
        }
        int position = now.indexOf(playerId);
        if (position >= 0) {
            s.addProperty("player_position", position + 1);
        }
        Attempt a = currentAttempt(room, season, playerId);
        if (a != null) {
            s.add("current_attempt", attemptJson(a));
        }
        return s;
    }

    private static Attempt currentAttempt(Room room, Season season, String playerId) {
        Membership m = membershipOf(room, playerId);
        Turn turn = season.turns.get(season.turns.size() - 1);
        return m == null ? null : attemptOf(turn, m);
    }

    /** The member's attempt on this turn, made (not started) when there is none yet. */
    private static Attempt attemptOf(Turn turn, Membership m) {
        Attempt a = turn.attempts.get(m.id);
        if (a == null) {
            a = new Attempt();
            a.id = newId();
            a.membershipId = m.id;
            a.turnId = turn.id;
            turn.attempts.put(m.id, a);
        }
        return a;
    }

    private static JsonObject attemptJson(Attempt a) {
        JsonObject j = new JsonObject();
        j.addProperty("id", a.id);
        j.addProperty("turn_id", a.turnId);
        j.addProperty("membership_id", a.membershipId);
        j.addProperty("session_ends_at", HttpUtil.iso(a.sessionEndsAt));
        j.addProperty("playable_window_ends_at", HttpUtil.iso(a.windowEndsAt));
        j.addProperty("session_duration", SESSION_SECONDS);
        j.addProperty("playable_window_duration", WINDOW_SECONDS);
        j.addProperty("playable_window_allow_extend_on_ads_count", a.sessionEndsAt > System.currentTimeMillis() ? 1 - a.extended : 1);
        j.addProperty("count", a.count);
        if (a.bestTime != null) {
            j.addProperty("best_time", a.bestTime);
        } else {
            j.add("best_time", JsonNull.INSTANCE);
        }
        if (a.lastTime != null) {
            j.addProperty("last_time", a.lastTime);
        } else {
            j.add("last_time", JsonNull.INSTANCE);
        }
        return j;
    }

    private static JsonObject roomJson(Room room, String playerId) {
        Season season = current(room);
        Turn turn = season.turns.get(season.turns.size() - 1);
        JsonObject r = new JsonObject();
        r.addProperty("id", room.id);
        r.addProperty("name", room.name);
        JsonObject ct = new JsonObject();
        ct.addProperty("id", turn.id);
        ct.addProperty("ends_at", HttpUtil.iso(turn.endsAt));
        r.add("current_turn", ct);
        JsonObject cs = new JsonObject();
        cs.addProperty("id", season.id);
        cs.addProperty("ends_at", HttpUtil.iso(season.startsAt + NUMBER_OF_TURNS * TURN_MILLIS));
        r.add("current_season", cs);
        Membership m = membershipOf(room, playerId);
        if (m != null) {
            JsonObject cm = new JsonObject();
            cm.addProperty("id", m.id);
            int position = order(seasonPoints(room, season, season.turns.size())).indexOf(playerId);
            if (position >= 0) {
                cm.addProperty("position", position + 1);
            } else {
                cm.add("position", JsonNull.INSTANCE);
            }
            Attempt a = attemptOf(turn, m);
            cm.addProperty("play_count", a.count);
            cm.addProperty("last_attempt_at", HttpUtil.iso(m.lastAttemptAt));
            r.add("current_membership", cm);
            r.add("current_attempt", attemptJson(a));
        }
        JsonObject owner = new JsonObject();
        owner.addProperty("player_id", room.ownerId);
        owner.addProperty("player_name", players.getOrDefault(room.ownerId, room.ownerId));
        r.add("owner", owner);
        r.addProperty("show_video_ads", room.showVideoAds);
        return r;
    }

    private static JsonObject membershipJson(Room room, Membership m) {
        JsonObject j = new JsonObject();
        j.addProperty("id", m.id);
        j.addProperty("player_id", m.playerId);
        j.addProperty("player_name", m.playerName);
        Integer points = seasonPoints(room, current(room), Integer.MAX_VALUE).get(m.playerId);
        j.addProperty("score", points == null ? 0 : points);
        j.addProperty("membership_type", m.type);
        return j;
    }

    // ---- HTTP

    private static final Pattern ROOM = Pattern.compile("^/rooms/([^/]+)(/.*)?$");
    private static final Pattern SEASON_PATH = Pattern.compile("^/seasons/([^/]+)(/.*)?$");
    private static final Pattern TURN_PATH = Pattern.compile("^/turns/([^/]+)(/.*)?$");
    private static final Pattern ATTEMPT_PATH = Pattern.compile("^/attempts/([^/]+)(/extend)?$");

    private static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return new Reply(status, o);
    }

    private static Reply handle(String method, String path, String user, JsonObject body) {
        long now = System.currentTimeMillis();
        if (path.equals("/players") || path.equals("/players/migrate")) {
            if (!"POST".equals(method) || body == null || !body.has("player")) {
                return error(400, "player required");
            }
            JsonObject p = body.getAsJsonObject("player");
            players.put(p.get("id").getAsString(), p.has("name") && !p.get("name").isJsonNull() ? p.get("name").getAsString() : "");
            return new Reply(201, HttpUtil.wrap("player", p));
        }
        // The room limits are the same for everyone: the app reads them at start, before any sign-in.
        if (path.equals("/settings") && "GET".equals(method)) {
            JsonObject room = new JsonObject();
            room.addProperty("max_participants", MAX_PARTICIPANTS);
            room.addProperty("max_rooms", MAX_ROOMS);
            return new Reply(200, HttpUtil.wrap("settings", HttpUtil.wrap("room", room)));
        }
        if (user == null || !players.containsKey(user)) {
            return error(401, "unknown player");
        }
        if (path.equals("/rooms")) {
            if ("GET".equals(method)) {
                JsonArray list = new JsonArray();
                for (Room r : rooms.values()) {
                    if (membershipOf(r, user) != null) {
                        list.add(roomJson(r, user));
                    }
                }
                return new Reply(200, HttpUtil.wrap("rooms", list));
            }
            if ("POST".equals(method)) {
                String name = body == null ? null : body.getAsJsonObject("room").get("name").getAsString();
                if (name == null || name.trim().isEmpty() || name.length() > 25) {
                    return error(422, "invalid name");
                }
                int owned = 0;
                for (Room r : rooms.values()) {
                    owned += membershipOf(r, user) != null ? 1 : 0;
                }
                if (owned >= MAX_ROOMS) {
                    return error(422, "too many rooms");
                }
                Room room = new Room();
                room.id = newId();
                room.name = name;
                room.ownerId = user;
                Membership m = new Membership();
                m.id = newId();
                m.playerId = user;
                m.playerName = players.get(user);
                m.type = OWNER;
                room.memberships.add(m);
                newSeason(room, now);
                rooms.put(room.id, room);
                return new Reply(201, HttpUtil.wrap("room", roomJson(room, user)));
            }
        }
        Matcher rm = ROOM.matcher(path);
        if (!rm.matches()) {
            return error(404, "not found");
        }
        Room room = rooms.get(rm.group(1));
        if (room == null) {
            return error(404, "no such room");
        }
        Membership me = membershipOf(room, user);
        if (me == null) {
            return error(403, "not a member");
        }
        String rest = rm.group(2) == null ? "" : rm.group(2);
        Season season = current(room);
        Turn turn = season.turns.get(season.turns.size() - 1);
        switch (method + " " + rest) {
            case "PUT ": {
                if (!user.equals(room.ownerId)) {
                    return error(403, "owner only");
                }
                room.showVideoAds = body.get("show_video_ads").getAsBoolean();
                JsonObject r = new JsonObject();
                r.addProperty("show_video_ads", room.showVideoAds);
                return new Reply(200, HttpUtil.wrap("room", r));
            }
            case "GET /landing_info": {
                JsonObject r = new JsonObject();
                r.add("season", seasonJson(room, season, user));
                JsonObject owner = new JsonObject();
                owner.addProperty("player_id", room.ownerId);
                owner.addProperty("player_name", players.getOrDefault(room.ownerId, room.ownerId));
                r.add("owner", owner);
                r.addProperty("show_video_ads", room.showVideoAds);
                return new Reply(200, HttpUtil.wrap("room", r));
            }
            case "GET /current_season":
                return new Reply(200, HttpUtil.wrap("season", seasonJson(room, season, user)));
            case "GET /current_turn":
                return new Reply(200, HttpUtil.wrap("turn", turnJson(room, turn)));
            case "GET /previous_turns": {
                JsonArray list = new JsonArray();
                for (Turn t : season.turns) {
                    list.add(turnJson(room, t));
                }
                return new Reply(200, HttpUtil.wrap("turns", list));
            }
            case "GET /memberships": {
                JsonArray list = new JsonArray();
                for (Membership m : room.memberships) {
                    list.add(membershipJson(room, m));
                }
                return new Reply(200, HttpUtil.wrap("memberships", list));
            }
            case "POST /memberships": {
                if (!user.equals(room.ownerId)) {
                    return error(403, "owner only");
                }
                JsonArray add = body.getAsJsonArray("memberships");
                if (room.memberships.size() + add.size() > MAX_PARTICIPANTS) {
                    return error(422, "room is full");
                }
                JsonArray list = new JsonArray();
                for (JsonElement e : add) {
                    JsonObject o = e.getAsJsonObject();
                    String pid = o.get("player_id").getAsString();
                    if (membershipOf(room, pid) != null) {
                        continue;
                    }
                    Membership m = new Membership();
                    m.id = newId();
                    m.playerId = pid;
                    m.playerName = o.get("player_name").getAsString();
                    m.type = REGULAR;
                    players.putIfAbsent(pid, m.playerName);
                    room.memberships.add(m);
                    list.add(membershipJson(room, m));
                }
                return new Reply(201, HttpUtil.wrap("memberships", list));
            }
            case "POST /memberships/delete": {
                if (!user.equals(room.ownerId)) {
                    return error(403, "owner only");
                }
                List<String> ids = new ArrayList<>();
                for (JsonElement e : body.getAsJsonArray("membership_ids")) {
                    ids.add(e.getAsString());
                }
                room.memberships.removeIf(m -> ids.contains(m.id) && !m.playerId.equals(room.ownerId));
                return new Reply(204, null);
            }
            default:
                break;
        }
        if ("DELETE".equals(method) && rest.equals("/memberships/" + me.id)) {
            room.memberships.remove(me);
            if (room.memberships.isEmpty()) {
                rooms.remove(room.id);
            } else if (user.equals(room.ownerId)) {
                room.ownerId = room.memberships.get(0).playerId;
            }
            return new Reply(204, null);
        }
        Matcher sm = SEASON_PATH.matcher(rest);
        if (!sm.matches()) {
            return error(404, "not found");
        }
        Season s = null;
        for (Season x : room.seasons) {
            if (x.id.equals(sm.group(1))) {
                s = x;
            }
        }
        if (s == null) {
            return error(404, "no such season");
        }
        String srest = sm.group(2) == null ? "" : sm.group(2);
        if ("GET".equals(method) && srest.isEmpty()) {
            return new Reply(200, HttpUtil.wrap("season", seasonJson(room, s, user)));
        }
        if ("GET".equals(method) && srest.equals("/last_turn")) {
            return new Reply(200, HttpUtil.wrap("turn", turnJson(room, s.turns.get(s.turns.size() - 1))));
        }
        Matcher tm = TURN_PATH.matcher(srest);
        if (!tm.matches()) {
            return error(404, "not found");
        }
        Turn t = null;
        for (Turn x : s.turns) {
            if (x.id.equals(tm.group(1))) {
                t = x;
            }
        }
        if (t == null) {
            return error(404, "no such turn");
        }
        String trest = tm.group(2) == null ? "" : tm.group(2);
        if ("GET".equals(method) && trest.isEmpty()) {
            return new Reply(200, HttpUtil.wrap("turn", turnJson(room, t)));
        }
        if (!"PUT".equals(method)) {
            return error(404, "not found");
        }
        if (t != turn) {
            return error(422, "turn is over");
        }
        if (trest.equals("/attempts/start_session")) {
            Attempt a = attemptOf(t, me);
            if (now >= a.sessionEndsAt) {
                a.count++;
                a.extended = 0;
                a.sessionEndsAt = now + SESSION_SECONDS * 1000L;
                a.windowEndsAt = now + WINDOW_SECONDS * 1000L;
                me.lastAttemptAt = now;
            }
            return new Reply(201, HttpUtil.wrap("attempt", attemptJson(a)));
        }
        Matcher am = ATTEMPT_PATH.matcher(trest);
        Attempt a = t.attempts.get(me.id);
        if (!am.matches() || a == null || !a.id.equals(am.group(1))) {
            return error(404, "no such attempt");
        }
        if (am.group(2) != null) {
            if (now >= a.sessionEndsAt || a.extended >= 1) {
                return error(422, "cannot extend");
            }
            a.extended++;
            a.windowEndsAt = Math.min(a.sessionEndsAt, now + WINDOW_SECONDS * 1000L);
            return new Reply(200, HttpUtil.wrap("attempt", attemptJson(a)));
        }
        if (now > a.windowEndsAt + GRACE_SECONDS * 1000L) {
            return error(422, "playable window is over");
        }
        double time = body.getAsJsonObject("attempt").get("time").getAsDouble();
        a.lastTime = time;
        if (time > 0 && (a.bestTime == null || time < a.bestTime)) {
            a.bestTime = time;
        }
        return new Reply(200, HttpUtil.wrap("attempt", attemptJson(a)));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", ex -> {
            try {
                serve(ex);
            } catch (Exception e) {
                HttpUtil.json(ex, 500, "{\"message\":" + HttpUtil.quote(String.valueOf(e)) + "}");
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api".length());
        String raw = HttpUtil.readBody(ex);
        JsonObject body = raw.trim().isEmpty() ? null : JsonParser.parseString(raw).getAsJsonObject();
        Reply reply;
        synchronized (LOCK) {
            reply = handle(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("X-Oauth-User"), body);
        }
        if (reply.body == null) {
            HttpUtil.send(ex, reply.status, "application/json", null);
        } else {
            HttpUtil.json(ex, reply.status, reply.body.toString());
        }
    }
}
