// Stand-in for the bots CDN: static files under /bots/ — bots.json ({"bots":[{"<name>":"<id>"}]})
// and <world>_<level>.json ({"races":[{"time":…,"data":"<base64 frames>"}]}). It serves the files
// put with put(name, json) (tests), else those of the directory named by the system property
// bots.dir, else a bots.json with a few bots and, for a level of the game, races that it works out
// from the level's track: a rider following the road at a few steady speeds, sampled ten times a
// second as PathRecorder does, in FrameCodec's form. Honours If-Modified-Since (304).
package servers;

import com.dorrevo.bikerace.Board;
import com.dorrevo.bikerace.codec.FrameCodec;
import com.dorrevo.bikerace.multiplayer.PlayerEntry;
import com.dorrevo.bikerace.multiplayer.ReplayCursor;
import com.dorrevo.bikerace.track.Level;
import com.dorrevo.bikerace.track.Track;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BotsCdnServer {
    public static final int PORT = 8132;
    private static final Map<String, String> files = new ConcurrentHashMap<>();
    private static final Map<String, Long> modified = new ConcurrentHashMap<>();
    static final String DEFAULT_BOTS = "{\"bots\":[{\"Rider Bot\":\"#1\"},{\"Speedy Bot\":\"#2\"},{\"Turbo Bot\":\"#3\"}]}";
    private static final Pattern RACES = Pattern.compile("(\\d+)_(\\d+)\\.json");
    /** The bots' steady speeds along the road, in track units a second: slow riders to fast ones. */
    private static final float[] SPEEDS = {4f, 6f, 8f, 10f, 12f};
    /** Height of the rider's body above the road (Bike.reset's torso offset). */
    private static final float BODY_HEIGHT = 0.42f;

    private BotsCdnServer() {
    }

    /** Serves json as /bots/<name> from now on. */
    public static void put(String name, String json) {
        files.put(name, json);
        modified.put(name, System.currentTimeMillis() / 1000 * 1000);
    }

    public static void clear() {
        files.clear();
        modified.clear();
    }

    private static String lookup(String name) throws IOException {
        String json = files.get(name);
        if (json == null && System.getProperty("bots.dir") != null) {
            Path p = Paths.get(System.getProperty("bots.dir"), name);
            if (Files.isRegularFile(p)) {
                json = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
            }
        }
        if (json == null && name.equals("bots.json")) {
            json = DEFAULT_BOTS;
        }
        Matcher races = RACES.matcher(name);
        if (json == null && races.matches()) {
            json = races(Integer.parseInt(races.group(1)), Integer.parseInt(races.group(2)));
        }
        return json;
    }

    /** The races of world w, level l (1-based), or null when the game has no such level. */
    static String races(int world, int level) {
        Track track;
        try {
            Level levels = WorldRegistry.createLevel(world, null);
            track = levels.getLevel(level - 1).getTrack();
        } catch (RuntimeException noSuchLevel) {
            return null;
        }
        StringBuilder json = new StringBuilder("{\"races\":[");
        for (int i = 0; i < SPEEDS.length; i++) {
            List<PlayerEntry> samples = new ArrayList<>();
            float time = ride(track, SPEEDS[i], samples);
            json.append(i > 0 ? "," : "").append("{\"time\":").append(time)
                    .append(",\"data\":\"").append(FrameCodec.encode(samples)).append("\"}");
        }
        return json.append("]}").toString();
    }

    /**
     * Follows the road from its start to its end at speed, a sample each tenth of a second and the
     * last one three more times (as PathRecorder ends a run); gives the time it took.
     */
    private static float ride(Track track, float speed, List<PlayerEntry> samples) {
        float length = 0;
        for (int i = 0; i < track.getSegmentCount(); i++) {
            Board b = track.getSegment(i);
            length += (float) Math.hypot(b.end.x - b.start.x, b.end.y - b.start.y);
        }
        float time = length / speed;
        int segment = 0;
        float passed = 0;
        for (int tick = 0; tick <= (int) (time * 10); tick++) {
            float along = Math.min(length, tick / 10f * speed);
            Board b = track.getSegment(segment);
            float piece = (float) Math.hypot(b.end.x - b.start.x, b.end.y - b.start.y);
            while (along > passed + piece && segment < track.getSegmentCount() - 1) {
                passed += piece;
                b = track.getSegment(++segment);
                piece = (float) Math.hypot(b.end.x - b.start.x, b.end.y - b.start.y);
            }
            float f = piece > 0 ? Math.min(1, (along - passed) / piece) : 0;
            float angle = b.getAngle();
            float x = b.start.x + (b.end.x - b.start.x) * f - (float) Math.sin(angle) * BODY_HEIGHT;
            float y = b.start.y + (b.end.y - b.start.y) * f + (float) Math.cos(angle) * BODY_HEIGHT;
            samples.add(new PlayerEntry((long) (x * ReplayCursor.SCALE), (long) (y * ReplayCursor.SCALE),
                    (long) (angle * ReplayCursor.SCALE)));
        }
        PlayerEntry last = samples.get(samples.size() - 1);
        for (int i = 0; i < 3; i++) {
            samples.add(new PlayerEntry(last.positionX, last.positionY, last.angle));
        }
        return time;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bots/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/bots/".length());
            String json = name.contains("/") || name.contains("..") ? null : lookup(name);
            if (json == null) {
                HttpUtil.json(ex, 404, "{\"error\":\"not found\"}");
                return;
            }
            long mod = modified.getOrDefault(name, 0L);
            SimpleDateFormat http = HttpUtil.httpDate();
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null) {
                try {
                    if (http.parse(since).getTime() >= mod) {
                        HttpUtil.send(ex, 304, "application/json", null);
                        return;
                    }
                } catch (java.text.ParseException ignored) {
                }
            }
            ex.getResponseHeaders().set("Last-Modified", http.format(new Date(mod)));
            HttpUtil.json(ex, 200, json);
        });
        server.start();
        return server;
    }
}
