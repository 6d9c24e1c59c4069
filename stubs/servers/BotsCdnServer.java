// Stand-in for the bots CDN: static files under /bots/ — bots.json ({"bots":[{"<name>":"<id>"}]})
// and <world>_<level>.json ({"races":[{"time":…,"data":"<base64 frames>"}]}). It serves the files
// of the directory named by the system property bots.dir, else a bots.json with a few bots and,
// for a level of the game's generated worlds, races that it works out from the level's road: a
// rider following it at a few steady speeds, sampled ten times a second as PathRecorder does, in
// FrameCodec's form. Honours If-Modified-Since (304).
package servers;

import com.dorrevo.bikerace.codec.FrameCodec;
import com.dorrevo.bikerace.multiplayer.PlayerEntry;
import com.dorrevo.bikerace.multiplayer.ReplayCursor;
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
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BotsCdnServer {
    public static final int PORT = 8132;
    static final String DEFAULT_BOTS = "{\"bots\":[{\"Rider Bot\":\"#1\"},{\"Speedy Bot\":\"#2\"},{\"Turbo Bot\":\"#3\"}]}";
    private static final Pattern RACES = Pattern.compile("(\\d+)_(\\d+)\\.json");
    /** The bots' steady speeds along the road, in track units a second: slow riders to fast ones. */
    private static final float[] SPEEDS = {4f, 6f, 8f, 10f, 12f};
    /** Levels in each world (FloatTable.LEVELS_PER_WORLD). */
    private static final int LEVELS_PER_WORLD = 8;
    /** Height of the rider's body above the road (Bike.reset's torso offset). */
    private static final float BODY_HEIGHT = 0.42f;

    private BotsCdnServer() {
    }

    private static String lookup(String name) throws IOException {
        String json = null;
        if (System.getProperty("bots.dir") != null) {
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

    /**
     * The races of world w, level l (1-based) of the worlds whose levels FloatTable.buildWorld
     * makes, or null for any other. The road is worked out here as buildWorld lays it out (a flat
     * start, the hills of its seeded Random, a flat finish): the game's Track needs Android's
     * runtime, which the stand-ins' own JVM lacks.
     */
    static String races(int world, int level) {
        int order = -1;
        for (int i = 0; i < WorldRegistry.classicLevelIds.length; i++) {
            if (WorldRegistry.classicLevelIds[i] == world) {
                order = i;
            }
        }
        if (order < 0 || level < 1 || level > LEVELS_PER_WORLD) {
            return null;
        }
        List<float[]> road = road(new Random(world * 100 + level - 1), order * LEVELS_PER_WORLD + level - 1);
        StringBuilder json = new StringBuilder("{\"races\":[");
        for (int i = 0; i < SPEEDS.length; i++) {
            List<PlayerEntry> samples = new ArrayList<>();
            float time = ride(road, SPEEDS[i], samples);
            json.append(i > 0 ? "," : "").append("{\"time\":").append(time)
                    .append(",\"data\":\"").append(FrameCodec.encode(samples)).append("\"}");
        }
        return json.append("]}").toString();
    }

    /** The road's corners, from (0, 0): 12 flat, the hills (8 steps each), 12 flat. */
    private static List<float[]> road(Random random, int difficulty) {
        List<float[]> road = new ArrayList<>();
        float x = 12;
        road.add(new float[] {0, 0});
        road.add(new float[] {x, 0});
        int hills = 3 + difficulty / 16;
        int steps = 8;
        for (int hill = 0; hill < hills; hill++) {
            float width = 10 + random.nextFloat() * 6;
            float height = (0.5f + difficulty * 0.012f) * (0.6f + 0.8f * random.nextFloat());
            for (int s = 1; s <= steps; s++) {
                x += width / steps;
                road.add(new float[] {x, (float) (height * Math.sin(Math.PI * s / steps))});
            }
        }
        road.add(new float[] {x + 12, 0});
        return road;
    }

    /**
     * Follows the road from its start to its end at speed, a sample each tenth of a second and the
     * last one three more times (as PathRecorder ends a run); gives the time it took.
     */
    private static float ride(List<float[]> road, float speed, List<PlayerEntry> samples) {
        float length = 0;
        for (int i = 1; i < road.size(); i++) {
            length += piece(road, i);
        }
        float time = length / speed;
        int corner = 1;
        float passed = 0;
        for (int tick = 0; tick <= (int) (time * 10); tick++) {
            float along = Math.min(length, tick / 10f * speed);
            while (along > passed + piece(road, corner) && corner < road.size() - 1) {
                passed += piece(road, corner++);
            }
            float[] from = road.get(corner - 1);
            float[] to = road.get(corner);
            float f = piece(road, corner) > 0 ? Math.min(1, (along - passed) / piece(road, corner)) : 0;
            float angle = (float) Math.atan2(to[1] - from[1], to[0] - from[0]);
            float x = from[0] + (to[0] - from[0]) * f - (float) Math.sin(angle) * BODY_HEIGHT;
            float y = from[1] + (to[1] - from[1]) * f + (float) Math.cos(angle) * BODY_HEIGHT;
            samples.add(new PlayerEntry((long) (x * ReplayCursor.SCALE), (long) (y * ReplayCursor.SCALE),
                    (long) (angle * ReplayCursor.SCALE)));
        }
        PlayerEntry last = samples.get(samples.size() - 1);
        for (int i = 0; i < 3; i++) {
            samples.add(new PlayerEntry(last.positionX, last.positionY, last.angle));
        }
        return time;
    }

    private static float piece(List<float[]> road, int corner) {
        return (float) Math.hypot(road.get(corner)[0] - road.get(corner - 1)[0], road.get(corner)[1] - road.get(corner - 1)[1]);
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
            long mod = 0L;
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
