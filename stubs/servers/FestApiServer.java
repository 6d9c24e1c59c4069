// Stand-in for the fest (tournament mode) REST API that fest/ApiClient talks to: players
// (register, profile, rename, facebook link, slots, stamina refill, ads), the item catalog, fame
// scale, the machine (spins), recipes/blends and power-up fusion, tournaments (lists, details,
// memberships, qualifying attempts, extra turns, member rewards). State is kept in memory; a
// few seeded tournaments are open. Test hooks: reset(), endTournament(id); bestTime, slotItemIds
// and xpOf read the state. The duel stand-in reads a player's name (nameOf).
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves an in-memory tournament-mode backend over HTTP on the loopback address, where one handler
 * parses each request and passes it to route(), which dispatches on the first path segment.
 * Routing and every static test hook hold the same lock on the class, so requests and test calls
 * never interleave their changes to the shared player, tournament and reward maps. A player must
 * register before any player or garage route finds them. Joining a tournament costs stamina and
 * allows qualifying runs, and a finished run counts only if its attempt id matches an earlier
 * started attempt for the same player and track. endTournament creates rewards, and while a player
 * has an unclaimed reward, they cannot join a tournament or start or finish a qualifying run until
 * they claim it with a DELETE on member_rewards.
 */
public final class FestApiServer {
    public static final int PORT = 8141;

    /** Server codes of the fest bikes; the leading digit is the tier: the category, one above the 0-based rarity. */
    static final String[] BIKE_CODES = {
            "1_I", "1_R", "1_C", "1_A", "1_H", "1_T", "1_G", "1_E", "1_S",
            "2_I", "2_R", "2_C", "2_A", "2_H", "2_T", "2_G", "2_E", "2_S",
            "3_I", "3_A_S", "3_R_G", "3_C_A", "3_A_H", "3_H_E", "3_H_T", "3_R_C", "3_T_S",
            "4_I", "4_C_A_H", "4_H_T_E", "4_H_T_S", "4_R_A_G", "4_R_C_A", "4_R_G_S",
            "5_H_T_E_S", "5_R_A_G_S", "5_R_C_A_H"};
    static final String[] PART_IDS = {"helmet", "suit", "back", "front"};
    static final int[] BASE_LEVEL_THRESHOLDS = {10, 30, 60, 100};
    static final int[] BASE_FUSION_ENERGY = {5, 10, 15, 20, 25};
    static final int START_GEMS = 100;
    static final int STAMINA_MAX = 10;
    static final int FULL_STAMINA_PRICE = 20;
    static final int EXTRA_TURN_PRICE = 10;
    static final int SPIN_PRICE = 30;
    static final int START_SLOTS = 6;
    static final int MAX_ATTEMPTS = 3;
    static final long DAY = 24L * 3600 * 1000;

    static final class Player {
        String id, name, facebookId;
        int gems = START_GEMS, stamina = STAMINA_MAX, fameLevel = 1, famePoints = 0;
        int reservedSlots = START_SLOTS;
        boolean canUpdateName = true, adWatched = false;
        final List<JsonObject> slots = new ArrayList<>();
    }

    static final class Member {
        String playerId, bikeItemId, bikeId;
        final Map<String, Integer> attempts = new LinkedHashMap<>();
        final Map<String, Float> best = new LinkedHashMap<>();
        final Map<String, Boolean> started = new LinkedHashMap<>();
    }

    static final class Tournament {
        String id;
        long expiresAt;
        int staminaFee = 1, category = 1;
        /** Four tracks: the tournament page shows four track thumbnails. */
        String[] tracks = {"track_1", "track_2", "track_3", "track_4"};
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, String> startedAttempts = new LinkedHashMap<>();
        boolean ended() {
            return expiresAt <= System.currentTimeMillis();
        }
    }

    static final class Reward {
        String id, tournamentId, playerId;
    }

    private static final Map<String, Player> players = new LinkedHashMap<>();
    private static final Map<String, Tournament> tournaments = new LinkedHashMap<>();
    private static final Map<String, Reward> rewards = new LinkedHashMap<>();

    private FestApiServer() {
    }

    static {
        reset();
    }

    /** Forgets every player and reward and reopens the seeded tournaments. */
    public static synchronized void reset() {
        players.clear();
        tournaments.clear();
        rewards.clear();
        for (int i = 1; i <= 2; i++) {
            Tournament t = new Tournament();
            t.id = "tournament_" + i;
            t.category = i;
            t.expiresAt = System.currentTimeMillis() + 7 * DAY;
            tournaments.put(t.id, t);
        }
    }

    /** Ends a tournament now: its members get a reward to claim (the best placed first). */
    public static synchronized void endTournament(String tournamentId) {
        Tournament t = tournaments.get(tournamentId);
        if (t == null) return;
        t.expiresAt = System.currentTimeMillis() - 1000;
        for (Member m : t.members.values()) {
            Reward r = new Reward();
            r.id = "reward_" + tournamentId + "_" + m.playerId;
            r.tournamentId = tournamentId;
            r.playerId = m.playerId;
            rewards.put(r.id, r);
        }
    }

    /** The item ids in a player's garage (bikes and parts), for tests. */
    public static synchronized List<String> slotItemIds(String playerId) {
        List<String> ids = new ArrayList<>();
        Player p = players.get(playerId);
        if (p != null) for (JsonObject s : p.slots) ids.add(s.get("item_id").getAsString());
        return ids;
    }

    /** A member's best time on a track (null before a finished run), for tests. */
    public static synchronized Float bestTime(String tournamentId, String playerId, String track) {
        Tournament t = tournaments.get(tournamentId);
        Member m = t == null ? null : t.members.get(playerId);
        return m == null ? null : m.best.get(track);
    }

    public static synchronized int xpOf(String playerId, String itemId) {
        JsonObject s = findSlot(players.get(playerId), itemId);
        return s == null || !s.has("xp") ? -1 : s.get("xp").getAsInt();
    }

    /** A player's name, or null for no such player: the duel stand-in's player goes by it. */
    static synchronized String nameOf(String playerId) {
        Player p = players.get(playerId);
        return p == null ? null : p.name;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                String body = HttpUtil.readBody(ex);
                Object[] reply;
                synchronized (FestApiServer.class) {
                    reply = route(ex, body);
                }
                int status = (Integer) reply[0];
                String json = (String) reply[1];
                if (status == 204) {
                    HttpUtil.send(ex, 204, "application/json", null);
                } else {
                    HttpUtil.json(ex, status, json == null ? "{}" : json);
                }
            } catch (Exception e) {
                HttpUtil.json(ex, 500, "{\"errors\":[{\"code\":\"server\"}]}");
            }
        });
        server.start();
        return server;
    }

    // ---- routing ----

    private static Object[] r(int status, Object json) {
        return new Object[]{status, json == null ? null : json.toString()};
    }

    private static Object[] error(int status, String code, String itemId) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        if (itemId != null) {
            JsonObject res = new JsonObject();
            res.addProperty("item_id", itemId);
            e.add("resource", res);
        }
        JsonArray errors = new JsonArray();
        errors.add(e);
        return r(status, HttpUtil.wrap("errors", errors));
    }

    private static Object[] route(HttpExchange ex, String body) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String[] seg = path.replaceAll("^/+|/+$", "").split("/");
        JsonObject in = body == null || body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String caller = ex.getRequestHeaders().getFirst("X-Oauth-User");

        if (seg[0].equals("items") && seg.length == 1) return r(200, items());
        if (seg[0].equals("fame_scale")) return r(200, fameScale());
        if (seg[0].equals("machine")) return r(200, machine());
        if (seg[0].equals("recipes")) return r(200, recipes());
        if (seg[0].equals("players")) return players(method, seg, query, in, caller);
        if (seg[0].equals("tournaments") && seg.length >= 2) return tournamentRoutes(method, seg, in, caller);
        return r(404, null);
    }

    private static Object[] players(String method, String[] seg, Map<String, String> query, JsonObject in, String caller) {
        if (seg.length == 1) {
            if (method.equals("POST")) return register(in);
            if (method.equals("GET") && query.containsKey("facebook_id")) {
                for (Player p : players.values()) {
                    if (query.get("facebook_id").equals(p.facebookId)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", p.id);
                        o.addProperty("name", p.name);
                        o.addProperty("fame_level", p.fameLevel);
                        return r(200, HttpUtil.wrap("player", o));
                    }
                }
                return r(404, null);
            }
            return r(405, null);
        }
        Player p = players.get(seg[1]);
        if (p == null) return r(seg.length == 2 && method.equals("GET") ? 401 : 404, null);
        if (caller != null && !caller.equals(p.id)) return r(401, null);
        if (seg.length == 2) {
            if (method.equals("GET")) return r(200, profile(p));
            if (method.equals("PUT")) {
                JsonObject o = in.getAsJsonObject("player");
                if (o == null || !o.has("facebook_id")) return r(422, null);
                p.facebookId = o.get("facebook_id").getAsString();
                return r(204, null);
            }
            return r(405, null);
        }
        String action = seg[2];
        switch (action) {
            case "update_name": {
                String name = in.has("player_name") ? in.get("player_name").getAsString().trim() : "";
                if (!p.canUpdateName) return error(403, "locked", null);
                if (name.isEmpty()) return r(422, errorsObject("name"));
                p.name = name;
                p.canUpdateName = false;
                return r(201, profile(p));
            }
            case "reserved_slots": {
                JsonObject spec = in.getAsJsonObject("product_spec");
                int price = spec.get("price").getAsInt();
                int size = spec.get("size").getAsInt();
                if (p.gems < price) return r(402, null);
                p.gems -= price;
                p.reservedSlots += size;
                return r(201, profile(p));
            }
            case "stamina_purchases":
                if (p.stamina >= STAMINA_MAX) return r(422, errorsObject("stamina"));
                if (p.gems < FULL_STAMINA_PRICE) return r(402, null);
                p.gems -= FULL_STAMINA_PRICE;
                p.stamina = STAMINA_MAX;
                return r(204, null);
            case "ads":
                if (method.equals("GET")) return r(p.adWatched ? 404 : 200, new JsonObject());
                p.adWatched = true;
                p.stamina = STAMINA_MAX;
                return r(204, null);
            case "machine_spins": {
                if (p.gems < SPIN_PRICE) return r(402, null);
                p.gems -= SPIN_PRICE;
                return r(200, HttpUtil.wrap("machine_spin", spin(p)));
            }
            case "machine_spins_batch": {
                int count = 10;
                if (p.gems < SPIN_PRICE * count) return r(402, null);
                p.gems -= SPIN_PRICE * count;
                JsonArray batch = new JsonArray();
                for (int i = 0; i < count; i++) batch.add(spin(p));
                return r(200, HttpUtil.wrap("machine_spin_batch", batch));
            }
            case "power_up_fusion":
                return powerUp(p, in.getAsJsonObject("power_up_fusion"));
            case "recipes":
                return blend(p, seg.length > 3 ? seg[3] : null, in.getAsJsonObject("blend"));
            case "tournaments":
                return playerTournaments(p, seg.length > 3 ? seg[3] : "");
            case "tournament_memberships":
                return join(p, in.getAsJsonObject("tournament_membership"));
            case "member_rewards":
                if (seg.length == 3) {
                    JsonArray list = new JsonArray();
                    for (Reward rw : rewards.values()) {
                        if (!rw.playerId.equals(p.id)) continue;
                        JsonObject o = new JsonObject();
                        o.addProperty("id", rw.id);
                        o.addProperty("tournament_id", rw.tournamentId);
                        list.add(o);
                    }
                    return r(200, HttpUtil.wrap("member_rewards", list));
                }
                if (method.equals("DELETE")) return claim(p, seg[3]);
                return r(405, null);
            default:
                return r(404, null);
        }
    }

    // ---- players ----

    private static Object[] register(JsonObject in) {
        JsonObject o = in.getAsJsonObject("player");
        if (o == null || !o.has("id") || !o.has("name")) return r(422, errorsObject("player"));
        String name = o.get("name").getAsString().trim();
        if (name.isEmpty()) return r(422, errorsObject("name"));
        String id = o.get("id").getAsString();
        if (players.containsKey(id)) return r(422, errorsObject("id"));
        Player p = new Player();
        p.id = id;
        p.name = name;
        p.facebookId = o.has("facebook_id") ? o.get("facebook_id").getAsString() : null;
        // The tutorial opens two boxes: a common (bronze) and an uncommon (silver) bike.
        addItem(p, "1_I", null, 0);
        addItem(p, "2_I", null, 0);
        players.put(id, p);
        return r(201, profile(p));
    }

    private static JsonObject errorsObject(String field) {
        JsonObject errors = new JsonObject();
        JsonArray reasons = new JsonArray();
        reasons.add("invalid");
        errors.add(field, reasons);
        return HttpUtil.wrap("errors", errors);
    }

    static JsonObject profile(Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("reserved_slots_count", p.reservedSlots);
        o.addProperty("gems_count", p.gems);
        o.addProperty("stamina", p.stamina);
        o.addProperty("full_stamina_price", FULL_STAMINA_PRICE);
        o.addProperty("stamina_max_capacity", STAMINA_MAX);
        o.addProperty("extra_turn_price", EXTRA_TURN_PRICE);
        o.addProperty("fame_level", p.fameLevel);
        o.addProperty("fame_points", p.famePoints);
        o.addProperty("bike_reuse_price", 5);
        o.addProperty("can_update_name", p.canUpdateName);
        JsonObject products = new JsonObject();
        int[] packs = {100, 550, 1200, 2500, 6500};
        for (int i = 0; i < packs.length; i++) {
            JsonObject d = new JsonObject();
            d.addProperty("name", "gempack" + (i + 1));
            d.addProperty("gems_count", packs[i]);
            products.add("gempack" + (i + 1), d);
        }
        for (int i = 1; i <= 2; i++) {
            JsonObject d = new JsonObject();
            d.addProperty("name", "special_offer" + i);
            d.addProperty("gems_count", 300 * i);
            products.add("special_offer" + i, d);
        }
        o.add("products", products);
        JsonArray prices = new JsonArray();
        for (int i = 1; i <= 2; i++) {
            JsonObject sp = new JsonObject();
            sp.addProperty("price", 20 * i);
            sp.addProperty("size", 2 * i);
            prices.add(sp);
        }
        o.add("extra_reserved_slot_price_map", prices);
        if (p.stamina < STAMINA_MAX) {
            o.addProperty("stamina_full_at", HttpUtil.iso(System.currentTimeMillis() + (STAMINA_MAX - p.stamina) * 600000L));
            o.addProperty("next_stamina_releases_at", HttpUtil.iso(System.currentTimeMillis() + 600000L));
        }
        JsonArray slots = new JsonArray();
        for (JsonObject s : p.slots) slots.add(s.deepCopy());
        o.add("slots", slots);
        // A chest for each reward still to claim: the prize bike's tier, as the claim gives it.
        JsonArray chests = new JsonArray();
        for (Reward rw : rewards.values()) {
            if (!rw.playerId.equals(p.id)) continue;
            JsonObject c = new JsonObject();
            c.addProperty("type", "chest");
            c.addProperty("rarity", tournaments.get(rw.tournamentId).category - 1);
            c.addProperty("category_id", tournaments.get(rw.tournamentId).category);
            c.addProperty("content_type", "bike");
            chests.add(c);
        }
        o.add("unclaimed_chests", chests);
        return HttpUtil.wrap("player", o);
    }

    /** Puts a bike with its xp (part null) or a part of a bike in the garage; returns its item id. */
    private static String addItem(Player p, String code, String part, int xp) {
        JsonObject s = new JsonObject();
        String itemId = "item_" + UUID.randomUUID();
        s.addProperty("type", part == null ? "bike" : "part");
        s.addProperty("item_id", itemId);
        s.addProperty("bike_id", code);
        if (part == null) s.addProperty("xp", xp);
        else s.addProperty("part_id", part);
        p.slots.add(s);
        return itemId;
    }

    /** {"type":"bike","bike_id":code}. */
    private static JsonObject bikeDescriptor(String code) {
        JsonObject d = new JsonObject();
        d.addProperty("type", "bike");
        d.addProperty("bike_id", code);
        return d;
    }

    static JsonObject findSlot(Player p, String itemId) {
        if (p == null || itemId == null) return null;
        for (JsonObject s : p.slots) if (s.get("item_id").getAsString().equals(itemId)) return s;
        return null;
    }

    // ---- catalog ----

    static int tier(String code) {
        return Character.digit(code.charAt(0), 10);
    }

    static int[] thresholds(String code) {
        int[] t = new int[BASE_LEVEL_THRESHOLDS.length];
        for (int i = 0; i < t.length; i++) t[i] = BASE_LEVEL_THRESHOLDS[i] * tier(code);
        return t;
    }

    static int levelFor(String code, int xp) {
        int[] t = thresholds(code);
        for (int i = 0; i < t.length; i++) if (xp < t[i]) return i + 1;
        return t.length + 1;
    }

    /** Highest xp a bike can hold: the threshold of its last level. */
    static int maxXp(String code) {
        int[] t = thresholds(code);
        return t[t.length - 1];
    }

    /** Fusion energy an item gives when it is fused into another bike. */
    static int fusionEnergy(JsonObject slot) {
        String code = slot.get("bike_id").getAsString();
        if ("part".equals(slot.get("type").getAsString())) return 5 * tier(code);
        int level = levelFor(code, slot.get("xp").getAsInt());
        return BASE_FUSION_ENERGY[level - 1] * tier(code);
    }

    private static final String[][] POWER_LABELS = {
            {"A", "BikePowerAcrobatic"}, {"T", "BikePowerAllWheel"}, {"E", "BikePowerExtraChance"},
            {"G", "BikePowerGhost"}, {"H", "BikePowerHog"}, {"R", "BikePowerReverse"},
            {"S", "BikePowerTurbo"}, {"C", "BikePowerUnbreakable"}};

    private static JsonObject items() {
        JsonArray list = new JsonArray();
        for (String code : BIKE_CODES) {
            int tier = tier(code);
            JsonObject meta = new JsonObject();
            meta.addProperty("rarity", tier - 1);
            meta.addProperty("category", tier);
            meta.addProperty("bike_name", "Bike " + code);
            JsonArray th = new JsonArray();
            for (int v : thresholds(code)) th.add(v);
            meta.add("xp_level_threshold", th);
            JsonArray en = new JsonArray();
            for (int v : BASE_FUSION_ENERGY) en.add(v * tier);
            meta.add("xp_fusion_energy_scale", en);
            if (tier > 1) {
                JsonArray powers = new JsonArray();
                for (String letter : code.substring(2).split("_"))
                    for (String[] pl : POWER_LABELS) if (pl[0].equals(letter)) powers.add(pl[1]);
                meta.add("powers", powers);
            }
            JsonObject item = new JsonObject();
            item.add("descriptor", bikeDescriptor(code));
            item.add("metadata", meta);
            list.add(item);
            for (String part : PART_IDS) {
                JsonObject pd = new JsonObject();
                pd.addProperty("type", "part");
                pd.addProperty("bike_id", code);
                pd.addProperty("part_id", part);
                JsonObject pm = new JsonObject();
                pm.addProperty("rarity", tier - 1);
                pm.addProperty("category", tier);
                pm.addProperty("xp_fusion_energy", 5 * tier);
                JsonObject pi = new JsonObject();
                pi.add("descriptor", pd);
                pi.add("metadata", pm);
                list.add(pi);
            }
        }
        return HttpUtil.wrap("items", list);
    }

    private static JsonObject fameScale() {
        JsonObject ref = new JsonObject();
        int[] points = {0, 100, 250, 500, 1000, 2000};
        for (int i = 0; i < points.length; i++) ref.addProperty(Integer.toString(i + 1), points[i]);
        JsonObject scale = new JsonObject();
        scale.add("reference", ref);
        return HttpUtil.wrap("fame_scale", scale);
    }

    private static JsonObject machine() {
        JsonObject news = new JsonObject();
        news.addProperty("message", "New bikes in the machine");
        news.addProperty("expires_at", HttpUtil.iso(System.currentTimeMillis() + 7 * DAY));
        JsonObject m = new JsonObject();
        m.addProperty("spin_price", SPIN_PRICE);
        m.add("news", news);
        return HttpUtil.wrap("machine", m);
    }

    private static int spinCounter = 0;

    /** Machine prizes go round the tier-1 and tier-2 bikes, every third prize a part. */
    private static JsonObject spin(Player p) {
        spinCounter++;
        String code = BIKE_CODES[spinCounter % 18];
        JsonObject present = new JsonObject();
        if (spinCounter % 3 == 0) {
            String part = PART_IDS[spinCounter % PART_IDS.length];
            present.addProperty("type", "part");
            present.addProperty("bike_id", code);
            present.addProperty("part_id", part);
            addItem(p, code, part, 0);
        } else {
            present.addProperty("type", "bike");
            present.addProperty("bike_id", code);
            addItem(p, code, null, 0);
        }
        JsonObject spin = new JsonObject();
        spin.add("present_item", present);
        return spin;
    }

    /** Two of a tier-1 power bike blend into its tier-2 bike with the same power. */
    private static JsonObject recipes() {
        JsonArray list = new JsonArray();
        for (int i = 1; i < 9; i++) {
            String base = BIKE_CODES[i];
            String outcome = BIKE_CODES[9 + i];
            list.add(recipe("recipe_" + base, base, base, outcome));
        }
        return HttpUtil.wrap("recipes", list);
    }

    private static JsonObject recipe(String id, String base, String extra, String outcome) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        JsonArray b = new JsonArray();
        JsonObject bo = new JsonObject();
        bo.addProperty("bike_id", base);
        b.add(bo);
        o.add("base_ingredients", b);
        JsonArray a = new JsonArray();
        JsonObject ao = new JsonObject();
        ao.addProperty("bike_id", extra);
        a.add(ao);
        o.add("additional_ingredients", a);
        JsonObject out = new JsonObject();
        out.addProperty("bike_id", outcome);
        o.add("outcome", out);
        return o;
    }

    // ---- garage ----

    /** The tournaments (still running) in which an item rides. */
    private static boolean inRunningTournament(Player p, String itemId) {
        for (Tournament t : tournaments.values()) {
            if (t.ended()) continue;
            Member m = t.members.get(p.id);
            if (m != null && itemId.equals(m.bikeItemId)) return true;
        }
        return false;
    }

    private static void suspend(Player p, String itemId) {
        for (Tournament t : tournaments.values()) {
            Member m = t.members.get(p.id);
            if (m != null && itemId.equals(m.bikeItemId) && !t.ended()) t.members.remove(p.id);
        }
    }

    /**
     * Power-up rules: the base must be one of the player's bikes and below its top level; every
     * other item must be the player's and differ from the base (else 422 with the item). Items
     * riding in a running tournament need tournament_suspensions_accepted (else 422 "suspension").
     * The base gains the fusion energy of the items, capped at its top level; the items are used
     * up. No items at all: 422 {"errors":{"slots":[]}}.
     */
    private static Object[] powerUp(Player p, JsonObject in) {
        if (in == null) return r(422, errorsObject("power_up_fusion"));
        String baseId = in.get("base_bike_id").getAsString();
        JsonArray ids = in.getAsJsonArray("item_ids");
        boolean accepted = in.has("tournament_suspensions_accepted") && in.get("tournament_suspensions_accepted").getAsBoolean();
        JsonObject base = findSlot(p, baseId);
        if (base == null || !"bike".equals(base.get("type").getAsString())) return error(422, "missing", baseId);
        if (ids == null || ids.size() == 0) return r(422, errorsObject("slots"));
        String baseCode = base.get("bike_id").getAsString();
        if (base.get("xp").getAsInt() >= maxXp(baseCode)) return error(422, "max_level", baseId);
        List<JsonObject> used = new ArrayList<>();
        for (JsonElement e : ids) {
            String id = e.getAsString();
            JsonObject s = findSlot(p, id);
            if (s == null || id.equals(baseId) || used.contains(s)) return error(422, "invalid", id);
            if (!accepted && inRunningTournament(p, id)) return error(422, "suspension", id);
            used.add(s);
        }
        int gained = 0;
        for (JsonObject s : used) {
            gained += fusionEnergy(s);
            suspend(p, s.get("item_id").getAsString());
            p.slots.remove(s);
        }
        int xp = Math.min(maxXp(baseCode), base.get("xp").getAsInt() + gained);
        base.addProperty("xp", xp);
        JsonObject outcome = new JsonObject();
        outcome.addProperty("item_id", baseId);
        outcome.addProperty("xp", xp);
        JsonObject fusion = new JsonObject();
        fusion.add("outcome", outcome);
        return r(201, HttpUtil.wrap("power_up_fusion", fusion));
    }

    private static Object[] blend(Player p, String recipeId, JsonObject in) {
        if (recipeId == null || in == null) return r(404, null);
        JsonObject recipe = null;
        for (JsonElement e : recipes().getAsJsonArray("recipes")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(recipeId)) recipe = e.getAsJsonObject();
        }
        if (recipe == null) return r(404, null);
        boolean accepted = in.has("tournament_suspensions_accepted") && in.get("tournament_suspensions_accepted").getAsBoolean();
        List<JsonObject> used = new ArrayList<>();
        String[] keys = {"base_ingredient_ids", "additional_ingredient_ids"};
        String[] lists = {"base_ingredients", "additional_ingredients"};
        for (int k = 0; k < 2; k++) {
            JsonArray ids = in.getAsJsonArray(keys[k]);
            JsonArray want = recipe.getAsJsonArray(lists[k]);
            if (ids == null || ids.size() != want.size()) return r(422, errorsObject(keys[k]));
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i).getAsString();
                JsonObject s = findSlot(p, id);
                String code = want.get(i).getAsJsonObject().get("bike_id").getAsString();
                if (s == null || used.contains(s) || !code.equals(s.get("bike_id").getAsString())) return error(422, "invalid", id);
                used.add(s);
            }
        }
        for (JsonObject s : used) {
            if (!accepted && inRunningTournament(p, s.get("item_id").getAsString())) return error(403, "suspension", s.get("item_id").getAsString());
        }
        for (JsonObject s : used) {
            suspend(p, s.get("item_id").getAsString());
            p.slots.remove(s);
        }
        String outcome = recipe.getAsJsonObject("outcome").get("bike_id").getAsString();
        String itemId = addItem(p, outcome, null, 0);
        JsonObject item = new JsonObject();
        item.addProperty("bike_id", outcome);
        item.addProperty("item_id", itemId);
        item.addProperty("xp", 0);
        JsonObject blend = new JsonObject();
        blend.add("outcome_item", item);
        return r(201, HttpUtil.wrap("blend", blend));
    }

    // ---- tournaments ----

    private static Object[] playerTournaments(Player p, String which) {
        JsonArray list = new JsonArray();
        if (which.equals("unclaimed_summary")) {
            for (Reward rw : rewards.values()) {
                if (!rw.playerId.equals(p.id)) continue;
                Tournament t = tournaments.get(rw.tournamentId);
                JsonObject o = new JsonObject();
                o.addProperty("id", t.id);
                o.addProperty("category_id", t.category);
                o.addProperty("number_of_players", t.members.size());
                o.addProperty("position", positionOf(t, p.id));
                JsonArray probs = new JsonArray();
                for (int i = 0; i < t.members.size(); i++) probs.add(rewardProbability(t, i + 1));
                o.add("reward_probabilities", probs);
                list.add(o);
            }
        } else {
            for (Tournament t : tournaments.values()) {
                boolean member = t.members.containsKey(p.id);
                boolean unclaimed = false;
                for (Reward rw : rewards.values()) if (rw.playerId.equals(p.id) && rw.tournamentId.equals(t.id)) unclaimed = true;
                boolean pick = which.equals("available") ? !member && !t.ended()
                        : which.equals("subscribed") ? member && !t.ended()
                        : which.equals("unclaimed") && unclaimed;
                if (pick) list.add(tournamentJson(t, p.id));
            }
        }
        return r(200, HttpUtil.wrap("tournaments", list));
    }

    private static Object[] join(Player p, JsonObject in) {
        if (in == null) return r(422, null);
        for (Reward rw : rewards.values()) if (rw.playerId.equals(p.id)) return error(403, "unclaimed", null);
        Tournament t = tournaments.get(in.get("tournament_id").getAsString());
        if (t == null || t.ended()) return error(403, "expired", null);
        String itemId = in.get("bike_item_id").getAsString();
        JsonObject bike = findSlot(p, itemId);
        if (bike == null || !"bike".equals(bike.get("type").getAsString())) return error(403, "missing", itemId);
        if (tier(bike.get("bike_id").getAsString()) < t.category) return error(403, "requirements", itemId);
        if (p.stamina < t.staminaFee) return r(402, null);
        p.stamina -= t.staminaFee;
        Member m = new Member();
        m.playerId = p.id;
        m.bikeItemId = itemId;
        m.bikeId = bike.get("bike_id").getAsString();
        for (String track : t.tracks) m.attempts.put(track, 0);
        t.members.put(p.id, m);
        JsonObject echo = new JsonObject();
        echo.addProperty("tournament_id", t.id);
        echo.addProperty("bike_item_id", itemId);
        echo.add("bike_descriptor", bikeDescriptor(m.bikeId));
        return r(201, HttpUtil.wrap("tournament_membership", echo));
    }

    private static Object[] tournamentRoutes(String method, String[] seg, JsonObject in, String caller) {
        Tournament t = tournaments.get(seg[1]);
        if (t == null) return r(404, null);
        if (seg.length == 2) return method.equals("GET") ? r(200, HttpUtil.wrap("tournament", tournamentJson(t, caller))) : r(405, null);
        String action = seg[2];
        if (action.equals("started_qualifying_attempts") || action.equals("finished_qualifying_attempts")) {
            boolean start = action.startsWith("started");
            JsonObject o = in.getAsJsonObject(start ? "started_qualifying_attempt" : "finished_qualifying_attempt");
            if (o == null || seg.length < 4) return r(422, null);
            String playerId = o.get("player_id").getAsString();
            String track = o.get("track_id").getAsString();
            Member m = t.members.get(playerId);
            if (t.ended()) return error(403, "expired", null);
            if (m == null || !m.attempts.containsKey(track)) return error(403, "missing", null);
            for (Reward rw : rewards.values()) if (rw.playerId.equals(playerId)) return error(403, "unclaimed", null);
            if (start) {
                if (m.attempts.get(track) >= MAX_ATTEMPTS) return error(403, "missing", null);
                m.attempts.put(track, m.attempts.get(track) + 1);
                m.started.put(track, true);
                t.startedAttempts.put(seg[3], playerId + "@" + track);
                return r(204, null);
            }
            if (!(playerId + "@" + track).equals(t.startedAttempts.remove(seg[3]))) return error(403, "missing", null);
            float time = o.get("elapsed_time").getAsFloat();
            Float best = m.best.get(track);
            if (time > 0 && (best == null || time < best)) m.best.put(track, time);
            return r(204, null);
        }
        if (action.equals("extra_turns")) {
            JsonObject o = in.getAsJsonObject("extra_turn");
            Player p = o == null ? null : players.get(o.get("player_id").getAsString());
            Member m = p == null ? null : t.members.get(p.id);
            if (m == null || t.ended()) return error(403, "missing", null);
            if (p.gems < EXTRA_TURN_PRICE) return r(402, null);
            String track = o.get("track_id").getAsString();
            if (!m.attempts.containsKey(track)) return error(403, "missing", null);
            p.gems -= EXTRA_TURN_PRICE;
            m.attempts.put(track, Math.max(0, m.attempts.get(track) - 1));
            return r(201, new JsonObject());
        }
        return r(404, null);
    }

    /** Track points: 1st gets 10 per member, each lower place 10 fewer; no finished run, 0. */
    private static List<Member> trackOrder(Tournament t, String track) {
        List<Member> order = new ArrayList<>(t.members.values());
        order.sort((a, b) -> {
            Float ta = a.best.get(track), tb = b.best.get(track);
            if (ta == null && tb == null) return 0;
            if (ta == null) return 1;
            if (tb == null) return -1;
            return Float.compare(ta, tb);
        });
        return order;
    }

    private static int trackPoints(Tournament t, String track, Member m) {
        if (m.best.get(track) == null) return 0;
        return 10 * (t.members.size() - trackOrder(t, track).indexOf(m));
    }

    private static int totalPoints(Tournament t, Member m) {
        int sum = 0;
        for (String track : t.tracks) sum += trackPoints(t, track, m);
        return sum;
    }

    private static float timeSum(Member m) {
        float sum = 0;
        for (Float f : m.best.values()) sum += f;
        return sum;
    }

    private static List<Member> standingOrder(Tournament t) {
        List<Member> order = new ArrayList<>(t.members.values());
        order.sort((a, b) -> {
            int byPoints = totalPoints(t, b) - totalPoints(t, a);
            return byPoints != 0 ? byPoints : Float.compare(timeSum(a), timeSum(b));
        });
        return order;
    }

    private static int positionOf(Tournament t, String playerId) {
        List<Member> order = standingOrder(t);
        for (int i = 0; i < order.size(); i++) if (order.get(i).playerId.equals(playerId)) return i + 1;
        return order.size() + 1;
    }

    /** 1st place wins the whole box (1.0), each lower place 0.2 less, at least 0.1. */
    private static float rewardProbability(Tournament t, int position) {
        return Math.max(0.1f, 1.0f - 0.2f * (position - 1));
    }

    private static JsonObject tournamentJson(Tournament t, String playerId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("expires_at", HttpUtil.iso(t.expiresAt));
        o.addProperty("stamina_fee", t.staminaFee);
        JsonObject req = new JsonObject();
        req.addProperty("min_category", t.category);
        o.add("requirements", req);
        JsonObject course = new JsonObject();
        JsonArray tracks = new JsonArray();
        for (int i = 0; i < t.tracks.length; i++) {
            JsonObject tr = new JsonObject();
            tr.addProperty("type", "vendor_lib");
            tr.addProperty("world", 1);
            tr.addProperty("level", i + 1);
            tr.addProperty("id", t.tracks[i]);
            tracks.add(tr);
        }
        course.add("tracks", tracks);
        course.addProperty("max_qualifying_attempts", MAX_ATTEMPTS);
        o.add("course_info", course);
        o.addProperty("category_id", t.category);
        Member me = playerId == null ? null : t.members.get(playerId);
        if (me != null) o.addProperty("bike_item_id", me.bikeItemId);
        JsonArray members = new JsonArray();
        for (Member m : t.members.values()) {
            JsonObject mo = new JsonObject();
            mo.addProperty("player_id", m.playerId);
            Player p = players.get(m.playerId);
            mo.addProperty("player_name", p == null ? "" : p.name);
            mo.add("bike_descriptor", bikeDescriptor(m.bikeId));
            mo.addProperty("bike_item_id", m.bikeItemId);
            JsonArray progress = new JsonArray();
            for (String track : t.tracks) {
                JsonObject pr = new JsonObject();
                pr.addProperty("track_id", track);
                pr.addProperty("max_qualifying_attempts", MAX_ATTEMPTS);
                pr.addProperty("published_qualifying_attempts", m.attempts.get(track));
                progress.add(pr);
            }
            mo.add("qualifying_progress", progress);
            members.add(mo);
        }
        o.add("members", members);
        JsonArray standings = new JsonArray();
        List<Member> order = standingOrder(t);
        for (int i = 0; i < order.size(); i++) {
            Member m = order.get(i);
            JsonObject so = new JsonObject();
            so.addProperty("player_id", m.playerId);
            so.addProperty("position", i + 1);
            so.addProperty("points", totalPoints(t, m));
            so.addProperty("reward_probability", rewardProbability(t, i + 1));
            so.addProperty("reward_eligible", !m.best.isEmpty());
            so.addProperty("time_sum", timeSum(m));
            so.addProperty("fame_points", totalPoints(t, m) / 10);
            standings.add(so);
        }
        o.add("standings", standings);
        JsonObject rankings = new JsonObject();
        for (String track : t.tracks) {
            JsonArray list = new JsonArray();
            List<Member> tOrder = trackOrder(t, track);
            for (int i = 0; i < tOrder.size(); i++) {
                Member m = tOrder.get(i);
                JsonObject ro = new JsonObject();
                ro.addProperty("player_id", m.playerId);
                ro.addProperty("track_position", i + 1);
                ro.addProperty("track_points", trackPoints(t, track, m));
                Float best = m.best.get(track);
                ro.addProperty("best_elapsed_time", best == null ? 0f : best);
                ro.addProperty("started", Boolean.TRUE.equals(m.started.get(track)));
                ro.addProperty("finished", best != null);
                list.add(ro);
            }
            rankings.add(track, list);
        }
        o.add("track_rankings", rankings);
        return o;
    }

    /**
     * Claims a member reward: the prize bike (the tournament's tier, by placement) joins the
     * garage, fame points grow by the standing's fame points (a level per 100), and the reward is
     * gone (a second claim: 404).
     */
    private static Object[] claim(Player p, String rewardId) {
        Reward rw = rewards.get(rewardId);
        if (rw == null || !rw.playerId.equals(p.id)) return r(404, null);
        Tournament t = tournaments.get(rw.tournamentId);
        int position = positionOf(t, p.id);
        Member m = t.members.get(p.id);
        String code = BIKE_CODES[Math.min(BIKE_CODES.length - 1, (t.category - 1) * 9 + Math.max(0, 9 - position) % 9)];
        addItem(p, code, null, 0);
        int oldLevel = p.fameLevel, oldGems = p.gems;
        p.famePoints += m == null ? 0 : totalPoints(t, m) / 10;
        p.fameLevel = 1 + p.famePoints / 100;
        rewards.remove(rewardId);
        JsonObject reward = new JsonObject();
        reward.add("reward_item", bikeDescriptor(code));
        JsonArray list = new JsonArray();
        list.add(reward);
        JsonObject updates = new JsonObject();
        JsonArray fame = new JsonArray();
        fame.add(oldLevel);
        fame.add(p.fameLevel);
        updates.add("fame_level", fame);
        JsonArray gems = new JsonArray();
        gems.add(oldGems);
        gems.add(p.gems);
        updates.add("gems_count", gems);
        JsonObject root = new JsonObject();
        root.add("member_rewards", list);
        root.add("player_updates", updates);
        root.addProperty("updated_reward_retry_price", 0);
        root.addProperty("updated_gems_count", p.gems);
        root.addProperty("updated_ad_for_extra_reward", false);
        return r(200, root);
    }

    // ---- helpers ----

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            try {
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return q;
    }
}
