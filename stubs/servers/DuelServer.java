// Stand-in for the duel game server: Pomelo over a TLS WebSocket (the client trusts only the
// bundled certificate, res/raw/certificate.pem, whose key is below; TLS ends at a socket in front
// of a plain WebSocket server on another loopback port). One process is gate and
// connector: queryEntry points the client back at this same port. It keeps players in memory and
// serves what the client's code sends and reads: the lobby (player, chests, upgrade, pot, ranking,
// history, replay; a player asked for by its fest account, userId, goes by that account's name in
// the fest stand-in, read at each getPlayer; a guest's name is "Rider" and digits), matchmaking
// (two waiting players are paired; a player alone gets a bot ghost after a short wait), the match
// (uptime sync, start, ghost-frame relay, bot frames, results).
// A player's ghost frame whose "finished" flag (field 21) is 1 ends the player's race with the
// frame's time (field 16); one whose "crashed" flag (field 20) is 1 ends it without a time.
package servers;

import com.eldatec.libs.pomelo.protocol.PomeloMessage;
import com.eldatec.libs.pomelo.protocol.PomeloPackage;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class DuelServer extends WebSocketServer {
    public static final int PORT = 3114;
    public static final String API_VERSION = "1.3.0";

    static final String[] LEAGUE_NAMES = {"baby", "rookie", "amateur", "pro", "expert", "master", "legend", "inhuman"};
    static final int[] LEAGUE_MIN_TROPHIES = {0, 100, 250, 500, 800, 1200, 1700, 2400};
    static final int[] LEAGUE_BONUS = {0, 2, 4, 6, 8, 10, 12, 15};
    static final int MAX_BIKE_LEVEL = 10;
    static final int TROPHIES_TO_UNLOCK_RANKING = 50;
    static final int WIN_TROPHIES = 30;
    static final int LOSS_TROPHIES = 10;
    static final int WIN_COINS = 20;
    static final int LOSS_COINS = 5;
    static final int VICTORIES_FOR_CHEST = 3;
    static final long FREE_CHEST_INTERVAL_MS = 4L * 3600 * 1000;
    static final double SECONDS_PER_GEM = 60;
    static final String[] LEVELS = {"1_1", "1_2", "1_3", "2_1", "2_2", "3_1"};
    static final double MAX_MATCH_SECONDS = 60;

    // Settings a test may change before a search.
    private volatile long botDelayMs = 1000;
    private volatile double botFinishSeconds = 20;
    private volatile double countdownSeconds = 3;

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile SSLServerSocket tlsSocket;
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "duel-server-timers");
        t.setDaemon(true);
        return t;
    });
    private final long bootNanos = System.nanoTime();

    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> replays = new ConcurrentHashMap<>();
    private Searcher waiting;

    /** One searching player. */
    private static final class Searcher {
        final String uid;
        final WebSocket conn;
        ScheduledFuture<?> botTimer;

        Searcher(String uid, WebSocket conn) {
            this.uid = uid;
            this.conn = conn;
        }
    }

    /** One rider of a room: a connected player or the bot. */
    private static final class Rider {
        final String uid;
        final WebSocket conn; // null for the bot
        boolean synced;
        double finalTime = -1;
        boolean done;
        final JSONArray ghost = new JSONArray();

        Rider(String uid, WebSocket conn) {
            this.uid = uid;
            this.conn = conn;
        }
    }

    private final class Room {
        final String id = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.US);
        final String level;
        final Rider[] riders = new Rider[2];
        final Player bot;
        boolean started;
        boolean over;
        long startNanos;
        ScheduledFuture<?> timeout;
        ScheduledFuture<?> botFrames;

        Room(String level, Rider a, Rider b, Player bot) {
            this.level = level;
            riders[0] = a;
            riders[1] = b;
            this.bot = bot;
        }

        Rider other(Rider r) {
            return riders[0] == r ? riders[1] : riders[0];
        }

        Rider rider(String uid) {
            for (Rider r : riders) {
                if (r.uid.equals(uid)) return r;
            }
            return null;
        }
    }

    /** A duel player as the server keeps it. */
    static final class Player {
        final String uid;
        final String publicId;
        String name;
        String locale = "en_us";
        int gems = 50;
        int coins = 0;
        int bikeLevel = 0;
        int trophies = 0;
        int winStreak = 0;
        Date upgradeEnd;
        Date freeChest1;
        Date freeChest2;
        int victories = 0;
        final List<JSONObject> history = new ArrayList<>();

        Player(String uid, String publicId, String name) {
            this.uid = uid;
            this.publicId = publicId;
            this.name = name;
            long now = System.currentTimeMillis();
            freeChest1 = new Date(now);
            freeChest2 = new Date(now + FREE_CHEST_INTERVAL_MS);
        }

        int pot() {
            return potFor(bikeLevel);
        }

        static int potFor(int level) {
            return 200 + 100 * level;
        }

        int upgradeCost() {
            double factor = 1.0 + 0.1 * Math.max(0, bikeLevel);
            return (int) (100 * Math.pow(factor, 3));
        }

        double upgradeSeconds() {
            return 60.0 * (bikeLevel + 1);
        }

        int gemsToFillPot() {
            return (int) Math.ceil(Math.max(0, pot() - coins) / 10.0);
        }

        int gemsToFinish() {
            if (upgradeEnd == null) return 1;
            long left = Math.max(0, (upgradeEnd.getTime() - System.currentTimeMillis()) / 1000);
            return (int) Math.max(1, Math.ceil(left / SECONDS_PER_GEM));
        }

        int leagueIndex() {
            int i = 0;
            while (i + 1 < LEAGUE_MIN_TROPHIES.length && trophies >= LEAGUE_MIN_TROPHIES[i + 1]) i++;
            return i;
        }

        void addCoins(int amount) {
            coins = Math.min(pot(), coins + amount);
        }
    }

    private DuelServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /**
     * Starts the server on the port (0 picks a free one, see getPort) and waits until it listens.
     * TLS is ended in front of the WebSocket server: a TLS socket on the port pipes each
     * connection to the plain WebSocket server on a loopback port of its own.
     */
    public static DuelServer start(int port) throws Exception {
        DuelServer server = new DuelServer(0);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("duel server did not start");
        }
        SSLServerSocket tls = (SSLServerSocket) sslContext().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server.tlsSocket = tls;
        Thread accept = new Thread(() -> server.acceptTls(), "duel-server-tls");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /** The port the clients connect to (TLS). */
    @Override
    public int getPort() {
        return tlsSocket != null ? tlsSocket.getLocalPort() : super.getPort();
    }

    private void acceptTls() {
        while (!tlsSocket.isClosed()) {
            try {
                final Socket outer = tlsSocket.accept();
                final Socket inner = new Socket("127.0.0.1", super.getPort());
                pipe(outer, inner);
                pipe(inner, outer);
            } catch (IOException e) {
                if (!tlsSocket.isClosed()) System.err.println("duel server tls: " + e);
            }
        }
    }

    private static void pipe(final Socket from, final Socket to) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[16384];
            try {
                java.io.InputStream in = from.getInputStream();
                java.io.OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // one side went away
            } finally {
                closeQuietly(from);
                closeQuietly(to);
            }
        }, "duel-server-pipe");
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Stops listening and cancels every timer. */
    public void shutdown() throws InterruptedException {
        timers.shutdownNow();
        if (tlsSocket != null) {
            try {
                tlsSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        stop(1000);
    }

    public void setBotDelayMs(long ms) {
        botDelayMs = ms;
    }

    public void setBotFinishSeconds(double seconds) {
        botFinishSeconds = seconds;
    }

    public void setCountdownSeconds(double seconds) {
        countdownSeconds = seconds;
    }

    // ---------------------------------------------------------------- WebSocket / Pomelo layer

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (this) {
            if (waiting != null && waiting.conn == conn) {
                if (waiting.botTimer != null) waiting.botTimer.cancel(false);
                waiting = null;
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Pomelo sends binary packages only.
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("duel server: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        PomeloPackage pkg = PomeloPackage.decode(data);
        try {
            switch (pkg.getType()) {
                case HANDSHAKE:
                    String answer = "{\"code\":200,\"sys\":{\"heartbeat\":10}}";
                    send(conn, PomeloPackage.encode(PomeloPackage.Type.HANDSHAKE, PomeloPackage.strencode(answer)));
                    break;
                case HANDSHAKE_ACK:
                case HEARTBEAT:
                    send(conn, PomeloPackage.encode(PomeloPackage.Type.HEARTBEAT, null));
                    break;
                case DATA:
                    onData(conn, PomeloMessage.decode(pkg.getBody()));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.err.println("duel server: " + e);
        }
    }

    private void onData(WebSocket conn, PomeloMessage msg) throws Exception {
        String text = new String(msg.getBody(), StandardCharsets.UTF_8).trim();
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        JSONObject reply;
        synchronized (this) {
            reply = handle(conn, msg.getRoute(), body);
        }
        if (msg.getType() == PomeloMessage.TYPE_REQUEST) {
            if (reply == null) reply = new JSONObject().put("code", 200);
            send(conn, PomeloPackage.encode(PomeloPackage.Type.DATA, PomeloMessage.encode(msg.getId(),
                    PomeloMessage.TYPE_RESPONSE, 0, null, PomeloPackage.strencode(reply.toString()))));
        }
    }

    private void push(WebSocket conn, String route, JSONObject body) {
        if (conn == null || !conn.isOpen()) return;
        try {
            send(conn, PomeloPackage.encode(PomeloPackage.Type.DATA, PomeloMessage.encode(0,
                    PomeloMessage.TYPE_PUSH, 0, route, PomeloPackage.strencode(body.toString()))));
        } catch (Exception e) {
            System.err.println("duel server push " + route + ": " + e);
        }
    }

    private static void send(WebSocket conn, byte[] bytes) {
        if (conn.isOpen()) conn.send(bytes);
    }

    // ---------------------------------------------------------------- routes

    private JSONObject handle(WebSocket conn, String route, JSONObject body) throws JSONException {
        switch (route) {
            case "gate.gateHandler.queryEntry":
                if (!API_VERSION.equals(body.optString("apiVersion"))) return code(421);
                return code(200).put("host", "127.0.0.1").put("port", String.valueOf(getPort()));
            case "connector.entryHandler.entry":
                return code(200);
            case "player.playerHandler.getPlayer":
                return playerReply(findOrCreate(body));
            case "player.chestHandler.openChest":
                return openChest(player(body), body.optString("chestType"));
            case "player.upgradeHandler.startUpgrade":
                return startUpgrade(player(body), body.optBoolean("useRubies"));
            case "player.upgradeHandler.speedUpUpgrade":
                return speedUpUpgrade(player(body));
            case "player.upgradeHandler.finishUpgrade":
                return finishUpgrade(player(body));
            case "player.potHandler.fillPot":
                return fillPot(player(body));
            case "ranking.rankingHandler.getRankings":
                return rankings(player(body));
            case "history.historyHandler.getHistory":
                return history(player(body));
            case "history.historyHandler.getReplay":
                JSONObject replay = replays.get(body.optString("matchId"));
                return replay == null ? code(404).put("message", "Replay not found") : code(200).put("replay", replay);
            case "matchmaking.matchmakingHandler.findMatch":
                return findMatch(conn, body);
            case "matchmaking.matchmakingHandler.cancelMMSearch":
                cancelSearch(body.optString("uid"));
                return code(200);
            case "game.gameHandler.playerReady":
                playerReady(body);
                return null;
            case "game.gameHandler.syncUptime":
                syncUptime(body);
                return null;
            case "game.gameHandler.ghostMessage":
                ghostMessage(body);
                return null;
            case "game.gameHandler.continue": {
                Room room = rooms.get(body.optString("roomId"));
                return room != null && !room.over && room.rider(body.optString("uid")) != null ? code(200) : code(404);
            }
            default:
                if (route.startsWith("game.")) return code(200);
                return code(404).put("message", "Unknown route " + route);
        }
    }

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    private Player player(JSONObject body) {
        return players.get(body.optString("uid"));
    }

    private Player findOrCreate(JSONObject body) {
        Player p = players.get(body.optString("uid"));
        String account = body.optString("userId", "");
        String uid = account.isEmpty() ? null : accounts.get(account);
        if (p == null && uid != null) p = players.get(uid);
        if (p == null) {
            p = newPlayer(false);
            if (!account.isEmpty()) accounts.put(account, p.uid);
        }
        // The player goes by the name of its fest account, as the fest server keeps it (renamed there too).
        String festName = FestApiServer.nameOf(account);
        if (festName != null) p.name = festName;
        return p;
    }

    private Player newPlayer(boolean bot) {
        String uid = UUID.randomUUID().toString();
        String publicId = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 100000000L);
        Player p = new Player(uid, publicId, (bot ? "Bot" : "Rider") + publicId.substring(0, Math.min(4, publicId.length())));
        players.put(uid, p);
        return p;
    }

    private JSONObject playerReply(Player p) throws JSONException {
        if (p == null) return code(404).put("message", "No such player");
        JSONObject packs = new JSONObject();
        int[] sizes = {50, 120, 260, 700, 1500};
        String[] names = {"Handful of rubies", "Pouch of rubies", "Bag of rubies", "Chest of rubies", "Vault of rubies"};
        for (int i = 0; i < sizes.length; i++) {
            packs.put("gempack" + (i + 1), new JSONObject().put("name", names[i]).put("gemsCount", sizes[i]));
        }
        return code(200).put("player", toJson(p)).put("chest", chestJson(p)).put("gemPacks", packs);
    }

    private JSONObject toJson(Player p) {
        try {
            JSONArray leagues = new JSONArray();
            for (int i = 0; i < LEAGUE_NAMES.length; i++) leagues.put(league(i));
            JSONObject upgrade = new JSONObject()
                    .put("upgradeEndDate", p.upgradeEnd == null ? "null" : HttpUtil.iso(p.upgradeEnd.getTime()))
                    .put("coinsPotAfterUpgrade", Player.potFor(p.bikeLevel + 1))
                    .put("coinsToUpgrade", p.upgradeCost())
                    .put("upgradeTotalTime", p.upgradeSeconds())
                    .put("secondsPerGemConstant", SECONDS_PER_GEM);
            return new JSONObject()
                    .put("uid", p.uid).put("publicId", p.publicId).put("name", p.name).put("locale", p.locale)
                    .put("fbId", "").put("gemsCount", p.gems).put("coinsCount", p.coins).put("coinsPot", p.pot())
                    .put("bikeLevel", p.bikeLevel).put("trophies", p.trophies).put("gemsToFillPot", p.gemsToFillPot())
                    .put("isMaxLevel", p.bikeLevel >= MAX_BIKE_LEVEL).put("isPendingUpgrade", p.upgradeEnd != null)
                    .put("isRankingUnlocked", p.trophies >= TROPHIES_TO_UNLOCK_RANKING)
                    .put("globalRank", rankOf(p, false)).put("localRank", rankOf(p, true))
                    .put("minTrophiesToUnlockLeaderboard", TROPHIES_TO_UNLOCK_RANKING)
                    .put("currentLeague", league(p.leagueIndex())).put("leagues", leagues)
                    .put("upgradeInfo", upgrade).put("serverDate", HttpUtil.iso(System.currentTimeMillis())).put("winStreak", p.winStreak);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject league(int index) throws JSONException {
        return new JSONObject().put("name", LEAGUE_NAMES[index]).put("id", index + 1)
                .put("bonus", LEAGUE_BONUS[index]).put("minTrophies", LEAGUE_MIN_TROPHIES[index]);
    }

    private JSONObject chestJson(Player p) throws JSONException {
        JSONObject free = new JSONObject().put("dateFirstChestToBeAvailable", HttpUtil.iso(p.freeChest1.getTime()))
                .put("dateSecondChestToBeAvailable", HttpUtil.iso(p.freeChest2.getTime()))
                .put("totalTime", FREE_CHEST_INTERVAL_MS / 1000.0).put("type", "free");
        JSONObject victory = new JSONObject().put("dateToBeAvailable", HttpUtil.iso(System.currentTimeMillis()))
                .put("type", "victory").put("victoriesCount", p.victories).put("victoriesMax", VICTORIES_FOR_CHEST)
                .put("totalTime", 0);
        return new JSONObject().put("freeChest", free).put("victoryChest", victory);
    }

    private JSONObject openChest(Player p, String type) throws JSONException {
        if (p == null) return code(404);
        long now = System.currentTimeMillis();
        if ("free".equals(type)) {
            if (p.trophies < TROPHIES_TO_UNLOCK_RANKING || p.freeChest1.getTime() > now) return code(409);
            p.addCoins(20 + 10 * p.leagueIndex());
            p.freeChest1 = p.freeChest2.getTime() > now ? p.freeChest2 : new Date(now);
            p.freeChest2 = new Date(Math.max(now, p.freeChest1.getTime()) + FREE_CHEST_INTERVAL_MS);
        } else if ("victory".equals(type)) {
            if (p.victories < VICTORIES_FOR_CHEST) return code(409);
            p.addCoins(50 + 10 * p.leagueIndex());
            p.victories = 0;
        } else {
            return code(400);
        }
        return playerReply(p);
    }

    private JSONObject startUpgrade(Player p, boolean useRubies) throws JSONException {
        if (p == null) return code(404);
        if (p.upgradeEnd != null || p.bikeLevel >= MAX_BIKE_LEVEL) return code(409);
        if (useRubies) {
            int gems = (int) Math.max(1, Math.ceil(p.upgradeSeconds() / SECONDS_PER_GEM));
            if (p.gems < gems) return code(402);
            p.gems -= gems;
            levelUp(p);
        } else {
            if (p.coins < p.upgradeCost()) return code(402);
            p.coins -= p.upgradeCost();
            p.upgradeEnd = new Date(System.currentTimeMillis() + (long) (p.upgradeSeconds() * 1000));
        }
        return playerReply(p);
    }

    private JSONObject speedUpUpgrade(Player p) throws JSONException {
        if (p == null) return code(404);
        if (p.upgradeEnd == null) return code(409);
        int gems = p.gemsToFinish();
        if (p.gems < gems) return code(402);
        p.gems -= gems;
        levelUp(p);
        return playerReply(p);
    }

    private JSONObject finishUpgrade(Player p) throws JSONException {
        if (p == null) return code(404);
        if (p.upgradeEnd == null || p.upgradeEnd.getTime() > System.currentTimeMillis()) return code(409);
        levelUp(p);
        return playerReply(p);
    }

    private static void levelUp(Player p) {
        p.bikeLevel++;
        p.upgradeEnd = null;
    }

    private JSONObject fillPot(Player p) throws JSONException {
        if (p == null) return code(404);
        int gems = p.gemsToFillPot();
        if (gems == 0) return code(409);
        if (p.gems < gems) return code(402);
        p.gems -= gems;
        p.coins = p.pot();
        return playerReply(p);
    }

    private List<Player> ranked(String country) {
        List<Player> list = new ArrayList<>();
        for (Player p : players.values()) {
            if (country == null || country.equals(countryOf(p.locale))) list.add(p);
        }
        list.sort((a, b) -> b.trophies != a.trophies ? b.trophies - a.trophies : a.uid.compareTo(b.uid));
        return list;
    }

    private long rankOf(Player p, boolean local) {
        return ranked(local ? countryOf(p.locale) : null).indexOf(p) + 1;
    }

    private static String countryOf(String locale) {
        int cut = locale.lastIndexOf('_');
        return cut >= 0 ? locale.substring(cut + 1) : locale;
    }

    private JSONObject rankings(Player p) throws JSONException {
        if (p == null) return code(404);
        if (p.trophies < TROPHIES_TO_UNLOCK_RANKING) return code(403);
        List<Player> friends = new ArrayList<>();
        friends.add(p);
        return code(200).put("global", rows(ranked(null))).put("country", rows(ranked(countryOf(p.locale))))
                .put("friends", rows(friends));
    }

    private static JSONArray rows(List<Player> list) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < list.size() && i < 100; i++) {
            Player p = list.get(i);
            rows.put(new JSONObject().put("position", i + 1).put("playerId", p.publicId).put("name", p.name)
                    .put("bikeLevel", p.bikeLevel).put("league", p.leagueIndex() + 1).put("trophies", p.trophies));
        }
        return rows;
    }

    private JSONObject history(Player p) throws JSONException {
        if (p == null) return code(404);
        JSONArray list = new JSONArray();
        for (int i = p.history.size() - 1; i >= 0; i--) list.put(p.history.get(i).put("playerName", p.name));
        return code(200).put("history", list);
    }

    // ---------------------------------------------------------------- matchmaking and matches

    private JSONObject findMatch(WebSocket conn, JSONObject body) throws JSONException {
        if (!API_VERSION.equals(body.optString("apiVersion"))) return code(421);
        String uid = body.optString("uid");
        if (!players.containsKey(uid)) return code(500);
        for (Room room : rooms.values()) {
            if (!room.over && room.rider(uid) != null) return code(403);
        }
        if (waiting != null && waiting.uid.equals(uid)) return code(403);
        if (waiting != null && waiting.conn.isOpen()) {
            Searcher other = waiting;
            waiting = null;
            if (other.botTimer != null) other.botTimer.cancel(false);
            final Room room = new Room(randomLevel(), new Rider(other.uid, other.conn), new Rider(uid, conn), null);
            rooms.put(room.id, room);
            timers.schedule(() -> announce(room), 100, TimeUnit.MILLISECONDS);
            return code(200).put("displayTime", 1);
        }
        final Searcher me = new Searcher(uid, conn);
        waiting = me;
        me.botTimer = timers.schedule(() -> {
            synchronized (DuelServer.this) {
                if (waiting != me) return;
                waiting = null;
                Player bot = newPlayer(true);
                Player human = players.get(me.uid);
                bot.bikeLevel = human.bikeLevel;
                bot.trophies = Math.max(0, human.trophies + 10);
                Room room = new Room(randomLevel(), new Rider(me.uid, me.conn), new Rider(bot.uid, null), bot);
                rooms.put(room.id, room);
                announce(room);
            }
        }, botDelayMs, TimeUnit.MILLISECONDS);
        return code(200).put("displayTime", Math.max(1, botDelayMs / 1000.0));
    }

    private static String randomLevel() {
        return LEVELS[(int) (Math.random() * LEVELS.length)];
    }

    private void cancelSearch(String uid) {
        if (waiting != null && waiting.uid.equals(uid)) {
            if (waiting.botTimer != null) waiting.botTimer.cancel(false);
            waiting = null;
        }
    }

    private synchronized void announce(Room room) {
        for (Rider r : room.riders) {
            if (r.conn == null) continue;
            Player opponent = players.get(room.other(r).uid);
            try {
                push(r.conn, "matchFound", new JSONObject().put("level", room.level).put("roomid", room.id)
                        .put("tuid", opponent.uid).put("opponentName", opponent.name)
                        .put("opponentLocale", opponent.locale).put("opponentBikeLevel", opponent.bikeLevel)
                        .put("opponentScore", opponent.trophies)
                        .put("udp", new JSONObject().put("host", "127.0.0.1").put("port", getPort())));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private double uptimeSeconds() {
        return (System.nanoTime() - bootNanos) / 1e9;
    }

    private void playerReady(JSONObject body) throws JSONException {
        Room room = rooms.get(body.optString("roomId"));
        if (room == null || room.over) return;
        Rider r = room.rider(body.optString("uid"));
        if (r == null || r.conn == null) return;
        push(r.conn, "onSyncUpTime", new JSONObject().put("roomId", room.id).put("uptime", uptimeSeconds()));
    }

    private void syncUptime(JSONObject body) throws JSONException {
        Room room = rooms.get(body.optString("roomId"));
        if (room == null || room.over) return;
        Rider r = room.rider(body.optString("uid"));
        if (r == null || r.conn == null || r.synced) return;
        r.synced = true;
        // The start is told in the client's own uptime: its uptime now plus the countdown.
        push(r.conn, "onMatchStarted", new JSONObject().put("roomId", room.id)
                .put("startTime", body.getDouble("uUpTime") + countdownSeconds).put("maxMatchTime", MAX_MATCH_SECONDS));
        Rider other = room.other(r);
        if (room.started || (other.conn != null && !other.synced)) return;
        room.started = true;
        room.startNanos = System.nanoTime() + (long) (countdownSeconds * 1e9);
        final Room fRoom = room;
        room.timeout = timers.schedule(() -> timeOut(fRoom), (long) ((countdownSeconds + MAX_MATCH_SECONDS) * 1000), TimeUnit.MILLISECONDS);
        if (room.bot != null) {
            final long periodMs = 100;
            room.botFrames = timers.scheduleAtFixedRate(() -> botFrame(fRoom), (long) (countdownSeconds * 1000), periodMs, TimeUnit.MILLISECONDS);
        }
    }

    /** The bot rides at an even speed and finishes after botFinishSeconds. */
    private synchronized void botFrame(Room room) {
        if (room.over) return;
        Rider bot = room.riders[1];
        double t = (System.nanoTime() - room.startNanos) / 1e9;
        if (t < 0 || bot.done) return;
        boolean finished = t >= botFinishSeconds;
        double time = finished ? botFinishSeconds : t;
        double trackLength = 200.0;
        double x = trackLength * time / botFinishSeconds;
        double speed = trackLength / botFinishSeconds;
        String frame = botSnapshot(x, speed, time, finished, bot.ghost.length());
        bot.ghost.put(frame);
        try {
            push(room.riders[0].conn, "onMessage", new JSONObject().put("content",
                    new JSONObject().put("route", "e").put("message", frame)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (finished) {
            bot.done = true;
            bot.finalTime = botFinishSeconds;
            if (room.botFrames != null) room.botFrames.cancel(false);
            maybeFinish(room);
        }
    }

    /** A bot frame: torso above, the rear wheel at the larger x, as the client's bikes stand. */
    static String botSnapshot(double x, double speed, double time, boolean finished, int frameIndex) {
        double y = 1.0;
        return String.format(Locale.US,
                "%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%.2f;%d;%.2f;%.2f;%.2f;%d;%d;%d;%d",
                x, y + 1.0, speed, 0.0, 1.0,
                x + 0.8, y, speed, 0.0, 1.0,
                x - 0.8, y, speed, 0.0, 1.0,
                0, time, x, speed, 1, 0, finished ? 1 : 0, frameIndex);
    }

    private void ghostMessage(JSONObject body) throws JSONException {
        Room room = rooms.get(body.optString("roomId"));
        if (room == null || room.over) return;
        JSONObject content = body.optJSONObject("content");
        if (content == null) return;
        String frame = content.optString("message");
        // The client names itself by its uid or (in GhostRecorder) another id; the sender is the
        // room's connected rider that is not the target.
        Rider sender = room.rider(body.optString("uid"));
        if (sender == null) {
            Rider target = room.rider(body.optString("tuid"));
            sender = target != null ? room.other(target) : room.riders[0];
        }
        if (sender.done) return;
        sender.ghost.put(frame);
        Rider other = room.other(sender);
        if (other.conn != null) {
            push(other.conn, "onMessage", new JSONObject().put("content",
                    new JSONObject().put("route", "e").put("message", frame)));
        }
        String[] parts = frame.split(";");
        if (parts.length >= 23 && "1".equals(parts[21].trim())) {
            sender.done = true;
            sender.finalTime = Double.parseDouble(parts[16]);
            maybeFinish(room);
        } else if (parts.length >= 23 && "1".equals(parts[20].trim())) {
            sender.done = true;
            maybeFinish(room);
        }
    }

    /** Ends the match once every connected rider is done (a bot's time is known in advance). */
    private void maybeFinish(Room room) {
        for (Rider r : room.riders) {
            if (r.conn != null && !r.done) return;
        }
        for (Rider r : room.riders) {
            if (r.conn == null && !r.done) {
                r.done = true;
                r.finalTime = botFinishSeconds;
            }
        }
        finish(room, false);
    }

    private synchronized void timeOut(Room room) {
        if (room.over) return;
        for (Rider r : room.riders) {
            if (r.conn != null) {
                try {
                    push(r.conn, "onMatchTimeout", new JSONObject().put("roomId", room.id).put("timeoutTime", MAX_MATCH_SECONDS));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        finish(room, true);
    }

    private void finish(Room room, boolean timedOut) {
        if (room.over) return;
        room.over = true;
        if (room.timeout != null) room.timeout.cancel(false);
        if (room.botFrames != null) room.botFrames.cancel(false);
        Rider a = room.riders[0];
        Rider b = room.riders[1];
        String outcomeA = outcome(a.finalTime, b.finalTime);
        String outcomeB = outcome(b.finalTime, a.finalTime);
        JSONObject replayA = saveResult(room, a, b, outcomeA);
        JSONObject replayB = saveResult(room, b, a, outcomeB);
        replays.put(room.id, replayA);
        replays.put(room.id + "_" + b.uid, replayB);
    }

    /** WON when this rider finished and the other did not or was slower; a tie is a win. */
    static String outcome(double mine, double theirs) {
        if (mine < 0 && theirs < 0) return "DRAW";
        if (mine < 0 || (theirs > 0 && theirs < mine)) return "LOST";
        return "WON";
    }

    private JSONObject saveResult(Room room, Rider me, Rider them, String outcome) {
        Player p = players.get(me.uid);
        Player o = players.get(them.uid);
        int trophies = 0;
        int coins = 0;
        if ("WON".equals(outcome)) {
            trophies = WIN_TROPHIES;
            p.winStreak++;
            p.victories = Math.min(VICTORIES_FOR_CHEST, p.victories + 1);
        } else if ("LOST".equals(outcome)) {
            trophies = -Math.min(LOSS_TROPHIES, p.trophies);
            p.winStreak = 0;
        }
        p.trophies += trophies;
        int bonus = "WON".equals(outcome) ? LEAGUE_BONUS[p.leagueIndex()] : 0;
        int before = p.coins;
        p.addCoins(("WON".equals(outcome) ? WIN_COINS : "LOST".equals(outcome) ? LOSS_COINS : 0) + bonus);
        coins = p.coins - before;
        try {
            if (me.conn != null) {
                push(me.conn, "onMatchFinished", new JSONObject().put("roomId", room.id)
                        .put("finalTime", me.finalTime).put("opponentTime", them.finalTime)
                        .put("trophiesEarned", trophies).put("coinsEarned", coins)
                        .put("playerLeague", new JSONObject().put("id", p.leagueIndex() + 1).put("bonus", bonus)));
            }
            String matchId = me == room.riders[0] ? room.id : room.id + "_" + me.uid;
            p.history.add(new JSONObject().put("matchId", matchId).put("playerName", p.name).put("opponentName", o.name)
                    .put("playerLocale", p.locale).put("opponentLocale", o.locale)
                    .put("playerLevel", p.bikeLevel).put("opponentLevel", o.bikeLevel)
                    .put("playerTrophies", p.trophies).put("opponentTrophies", o.trophies)
                    .put("outcome", outcome).put("trophiesChange", trophies)
                    .put("playerTime", me.finalTime).put("opponentTime", them.finalTime).put("level", room.level)
                    .put("time", System.currentTimeMillis()));
            return new JSONObject().put("matchId", matchId).put("level", room.level).put("outcome", outcome)
                    .put("player", rider(p, me)).put("opponent", rider(o, them));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject rider(Player p, Rider r) throws JSONException {
        return new JSONObject().put("uid", p.uid).put("name", p.name).put("locale", p.locale)
                .put("trophies", p.trophies).put("wins", p.winStreak).put("league", league(p.leagueIndex()))
                .put("ghost", r.ghost).put("time", r.finalTime);
    }

    // ---------------------------------------------------------------- TLS

    private static SSLContext sslContext() throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERTIFICATE.getBytes(StandardCharsets.US_ASCII)));
        String base64 = KEY.replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", "")
                .replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        char[] password = "duel".toCharArray();
        store.setKeyEntry("duel", key, password, new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // The certificate the app ships (res/raw/certificate.pem, CN=localhost, 127.0.0.1) and its
    // key: a self-signed pair made for this machine's stand-in, not a secret.
    private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
            + "MIIDJzCCAg+gAwIBAgIUa/ODgcdAVrvmBNIwlB7FzkWylu0wDQYJKoZIhvcNAQEL\n"
            + "BQAwFDESMBAGA1UEAwwJbG9jYWxob3N0MCAXDTI2MTIxNTIwMjA1NVoYDzIxMjYx\n"
            + "MTIxMjAyMDU1WjAUMRIwEAYDVQQDDAlsb2NhbGhvc3QwggEiMA0GCSqGSIb3DQEB\n"
            + "AQUAA4IBDwAwggEKAoIBAQDrxsxUc5c2bSHdHUHrWJHfjSNnW+cr5bTE5Wt8sdNu\n"
            + "v4P5RnwLrYVOVzRvw5KQD9BiRxuvE63fqzZQre3xp5vfNu7AvbUZ5bEBGm6OaYyS\n"
            + "w70odmQQ9sNzszLUrIIiqnoSwTnUcVbpCwzAANuhShYh0sJL728Ytvm4i9F5miHB\n"
            + "W19tHCDw7LhiN5HxPuWAz5oWpZ3F6xJpc88tP1u8/GszppkWnLIE9kAfWGcUlcCA\n"
            + "TGgnQG6+R4peAUsCiBN2vaIvxpOar5APX5MCmSM8iXPg/IsiJ+MjdhQ+FhLV+QVc\n"
            + "4pPj9zxh5Havp+YKaiUZG1v8JjQlTceNnfTrMKMSaDwPAgMBAAGjbzBtMB0GA1Ud\n"
            + "DgQWBBRZvQ3fAwStCWT7AA50BwVSoRgY1DAfBgNVHSMEGDAWgBRZvQ3fAwStCWT7\n"
            + "AA50BwVSoRgY1DAPBgNVHRMBAf8EBTADAQH/MBoGA1UdEQQTMBGCCWxvY2FsaG9z\n"
            + "dIcEfwAAATANBgkqhkiG9w0BAQsFAAOCAQEA6oouw6BcoytA9fjZn8DqO/FpeAfB\n"
            + "P9/QIO2zwrpcVKZOqyoEtGCHQrM9j9fdUkEarIyeodoLzPQWQQAaqxKtHvQZqQ9M\n"
            + "K7X7sbX46vDmXjarODRCkjkhsCyrzOvc2FSvMKWkK1N4pv/QKQ6udFc/yOWosqoK\n"
            + "oeaDPbw+e3/Mu/ZDWO0EcqnNKcFVP2Xa2K7bS5S86kO1KfK0l+TR610BJ2tgxrMl\n"
            + "Dsb06wEQpiZMd+3ah92vtZflcI0ohNuCsaNHbxwqn1Bn5abToqC5mdbRB3jakelR\n"
            + "LqknGBPnU8CSwmAPW6k4lj19JbfjG7MrdWuFCWqcB3MhTqih28ojpHQNYg==\n"
            + "-----END CERTIFICATE-----\n";
    private static final String KEY = "-----BEGIN PRIVATE KEY-----\n"
            + "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDrxsxUc5c2bSHd\n"
            + "HUHrWJHfjSNnW+cr5bTE5Wt8sdNuv4P5RnwLrYVOVzRvw5KQD9BiRxuvE63fqzZQ\n"
            + "re3xp5vfNu7AvbUZ5bEBGm6OaYySw70odmQQ9sNzszLUrIIiqnoSwTnUcVbpCwzA\n"
            + "ANuhShYh0sJL728Ytvm4i9F5miHBW19tHCDw7LhiN5HxPuWAz5oWpZ3F6xJpc88t\n"
            + "P1u8/GszppkWnLIE9kAfWGcUlcCATGgnQG6+R4peAUsCiBN2vaIvxpOar5APX5MC\n"
            + "mSM8iXPg/IsiJ+MjdhQ+FhLV+QVc4pPj9zxh5Havp+YKaiUZG1v8JjQlTceNnfTr\n"
            + "MKMSaDwPAgMBAAECggEAF6hq+E5g7eUlcLpu0t6gRH40/zoJiC4UZW1fy7NMM+Cj\n"
            + "rW+VItbWeXXmnRBStIHhtvrLnFWtLLRRTuck6QqYaV1pt41Rjretex7b2Q5ePJvH\n"
            + "bzfx8oHQOtvQTebBaBkTBq68zsRQpDGnpdxwLU7xyZMMS/JKg4BYrlvZOQpuOKhx\n"
            + "Jgcu5+/F53fDpJzv9cONUqIn7PeN58tcDqIYhLwylxOEQlKiBQwz6bLRKp+B+PEh\n"
            + "9Bg6gywJmAlUZyxuta7t5J2ttGFLY/ZR714/i40doqqqZqBCudQGAFMr/dnA/9li\n"
            + "GAxRHnl/G4yLU99zMNxpx+1Xu+V/1zsR6bEun7WcgQKBgQD9+sygZMJpzh0byDI5\n"
            + "z5oQ5+FszARlEDWxrML8UpPFAVpjpNUHnYt8cITdfnMQQhKUTzK9dt5MLm1wsr9Y\n"
            + "jTXYurYOyxiuOmpx2dYiKzJNK+mZZFe5ukXeJJRtHOhf9+0rsd9Bl+UYMbK2wWqI\n"
            + "woB4w8fvXQeJbx+fGiCtjJvnmwKBgQDtpu4kZZlDFcBV6X56YVhL5oibhXHG6WNW\n"
            + "asHbGd/0jP/G+A1CFePgGvGimdizB0rYACTK/ucwUvemmAEurxKMRyT7svntdjbs\n"
            + "ndq3L/25FyoazPhIyNkEGcWvBrNCm135RNd3kOcr19IJRhZhxry7L/5cF3yZL4JW\n"
            + "4IN9Rhm2nQKBgCiOQNin3keI6ysBh8ulc+OZM2ztExKUSQ6rGKO0B/agZa+dpYrG\n"
            + "xHxFd2HrDDKfaloWX3LTpWGi1ET3tghM3DlUbzfjhHhlyZOOhlwEa87Y4T9mP3/f\n"
            + "18JGMxFNWWnhrBSbHZxaxfFcFj6KmhlmfZ9LHAUD5O00Omdsg6VS255bAoGBAIG8\n"
            + "TGsAL8/IkwwTgKFMfQhKXK8SBU/CXyFw/E0g7fqx8nvrNEmsa48PBnRuqjbptzj9\n"
            + "sxhCWXEvCdUfTB3xIx4DRLRHO1sf2tIHRrwUbd1aQPkKhkwtoRM1Ao8PCFNHP+Dx\n"
            + "bPLv3tM3aYj4gwVzmdpSU/hwNevmXLAStpVv7F+dAoGACRh0TtvTl+LP8by2WW+G\n"
            + "KpSfF72m1JmYlnCg+mVaRyXwtOlrQ6tstGrYHJ1ZTRSMEftzuI6ddmt3kcAXOy4x\n"
            + "4t1BPbna9BvX5vBqj15uyQZnz7FN15MAv3DcvX3B+xFmPvhK27ppi2a6AkSTiiO/\n"
            + "dwBPBxyo0utwA20nqwlN4Ps=\n"
            + "-----END PRIVATE KEY-----\n";
}
