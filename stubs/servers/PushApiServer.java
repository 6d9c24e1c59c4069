// Stand-in for the push backend: POST /apps/{app}/notifiers/gcm/device registers a device token
// (200); POST /apps/{app}/users/{user}/notifications queues a push message (202). Both need Basic
// credentials. What arrived is kept for reading (getRegistrations, getNotifications).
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
    private static final List<String> NOTIFICATIONS = Collections.synchronizedList(new ArrayList<String>());

    private PushApiServer() {
    }

    public static List<String> getRegistrations() {
        return new ArrayList<>(REGISTRATIONS);
    }

    public static List<String> getNotifications() {
        return new ArrayList<>(NOTIFICATIONS);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/apps/", ex -> {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(ex.getRequestMethod())) {
                HttpUtil.json(ex, 405, "{\"error\":\"method\"}");
            } else if (auth == null || !auth.startsWith("Basic ")) {
                HttpUtil.json(ex, 401, "{\"error\":\"unauthorized\"}");
            } else if (path.matches("/apps/[^/]+/notifiers/gcm/device")) {
                REGISTRATIONS.add(HttpUtil.readBody(ex));
                HttpUtil.json(ex, 200, "{\"registered\":true}");
            } else if (path.matches("/apps/[^/]+/users/[^/]+/notifications")) {
                NOTIFICATIONS.add(HttpUtil.readBody(ex));
                HttpUtil.json(ex, 202, "{\"queued\":true}");
            } else {
                HttpUtil.json(ex, 404, "{\"error\":\"not found\"}");
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("push API stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
    }
}
