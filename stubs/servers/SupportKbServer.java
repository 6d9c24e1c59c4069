// Stand-in for the help desk's knowledge-base store (S3: GET /{repo}/{language}.json, signed with
// AWS SigV4). Serves a small English FAQ of this project's own (or what setKnowledgeBase sets) for
// any repo; other languages are 404, so the game falls back to English. Unsigned requests get 403.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class SupportKbServer {
    public static final int PORT = 8124;
    private static volatile String knowledgeBase =
            "{\"getting_started\":{\"name\":\"Getting started\",\"articles\":{"
            + "\"controls\":{\"name\":\"How do I ride?\",\"content\":\"Hold the right side to speed up and the left side to brake. Tilt the phone to lean.\"},"
            + "\"progress\":{\"name\":\"Is my progress saved?\",\"content\":\"Yes. Your progress is saved on this device after every level.\"}}},"
            + "\"purchases\":{\"name\":\"Purchases\",\"articles\":{"
            + "\"restore\":{\"name\":\"How do I restore purchases?\",\"content\":\"Open the options screen and tap Restore.\"}}}}";

    private SupportKbServer() {
    }

    public static void setKnowledgeBase(String json) {
        knowledgeBase = json;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.getResponseHeaders().set("Date", http.format(new Date()));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                HttpUtil.json(ex, 405, "{\"error\":\"method\"}");
            } else if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 ")) {
                HttpUtil.send(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code></Error>");
            } else if (path.endsWith("/en.json")) {
                HttpUtil.json(ex, 200, knowledgeBase);
            } else {
                HttpUtil.send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>");
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("knowledge base stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
    }
}
