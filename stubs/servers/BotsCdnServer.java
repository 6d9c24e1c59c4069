// Stand-in for the bots CDN: static files under /bots/ — bots.json ({"bots":[{"<name>":"<id>"}]})
// and <world>_<level>.json ({"races":[{"time":…,"data":"<base64 frames>"}]}). It serves the files
// put with put(name, json) (tests), else those of the directory named by the system property
// bots.dir, else a bots.json with a few bots and no races. Honours If-Modified-Since (304).
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BotsCdnServer {
    public static final int PORT = 8132;
    private static final Map<String, String> files = new ConcurrentHashMap<>();
    private static final Map<String, Long> modified = new ConcurrentHashMap<>();
    static final String DEFAULT_BOTS = "{\"bots\":[{\"Rider Bot\":\"#1\"},{\"Speedy Bot\":\"#2\"},{\"Turbo Bot\":\"#3\"}]}";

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
        return json;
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
