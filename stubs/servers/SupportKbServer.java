// Stand-in for the help desk's knowledge-base store (S3: GET /{repo}/{language}.json, signed with
// AWS SigV4). Serves a small English FAQ of this project's own for any repo; other languages are
// 404, so the game falls back to English. Unsigned requests get 403.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;

public final class SupportKbServer {
    public static final int PORT = 8124;
    private static final String KNOWLEDGE_BASE =
            "{\"getting_started\":{\"name\":\"Getting started\",\"articles\":{"
            + "\"controls\":{\"name\":\"How do I ride?\",\"content\":\"Hold the right side to speed up and the left side to brake. Tilt the phone to lean.\"},"
            + "\"progress\":{\"name\":\"Is my progress saved?\",\"content\":\"Yes. Your progress is saved on this device after every level.\"}}},"
            + "\"purchases\":{\"name\":\"Purchases\",\"articles\":{"
            + "\"restore\":{\"name\":\"How do I restore purchases?\",\"content\":\"Open the options screen and tap Restore.\"}}}}";

    private SupportKbServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Date", HttpUtil.httpDate().format(new Date()));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String path = ex.getRequestURI().getPath();
            if (!HttpUtil.requireMethod(ex, "GET")) {
                return;
            }
            // Only the AWS4-HMAC-SHA256 prefix of the Authorization header is checked, and the
            // signature and credential are never verified, unlike S3, which answers 403 when a
            // SigV4 signature does not match.
            if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 ")) {
                HttpUtil.send(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code></Error>");
            } else if (path.endsWith("/en.json")) {
                HttpUtil.json(ex, 200, KNOWLEDGE_BASE);
            } else {
                HttpUtil.send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>");
            }
        });
        server.start();
        return server;
    }
}
