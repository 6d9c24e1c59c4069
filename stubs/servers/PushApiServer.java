// Stand-in for the push backend: POST /apps/{app}/notifiers/gcm/device registers a device token
// (200); POST /apps/{app}/users/{user}/notifications accepts a push message (202). Both need Basic
// credentials. The registrations that arrived are kept for reading (getRegistrations).
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PushApiServer {
    public static final int PORT = 8123;
    private static final List<String> REGISTRATIONS = Collections.synchronizedList(new ArrayList<String>());

    private PushApiServer() {
    }

    public static List<String> getRegistrations() {
        return new ArrayList<>(REGISTRATIONS);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/apps/", ex -> {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!HttpUtil.requireMethod(ex, "POST")) {
                return;
            }
            if (auth == null || !auth.startsWith("Basic ")) {
                HttpUtil.json(ex, 401, "{\"error\":\"unauthorized\"}");
            } else if (path.matches("/apps/[^/]+/notifiers/gcm/device")) {
                REGISTRATIONS.add(HttpUtil.readBody(ex));
                HttpUtil.json(ex, 200, "{\"registered\":true}");
            } else if (path.matches("/apps/[^/]+/users/[^/]+/notifications")) {
                HttpUtil.json(ex, 202, "{\"queued\":true}");
            } else {
                HttpUtil.json(ex, 404, "{\"error\":\"not found\"}");
            }
        });
        server.start();
        return server;
    }
}
