// Stand-in for the remote-config server (GET /config?bundle_id=…&platform=…): answers the JSON
// config object set with setConfig (by default a small config of this project's own); GET /abtest
// answers the A/B tests' group percentages (everyone in the application's default groups).
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class RemoteConfigServer {
    public static final int PORT = 8121;
    private static volatile String config = "{\"TFGNotifications\":\"{\\\"remoteEnabled\\\":true}\"}";
    private static volatile String lastQuery;
    private static final String abTests = "{\"ab_user_test\":{\"version\":1,\"percentage\":{\"0\":0,\"1\":0,\"2\":100}},"
            + "\"ab_player_test\":{\"version\":1,\"percentage\":{\"0\":100}},\"ab_session_test\":{\"version\":1,\"percentage\":{\"0\":100}},"
            + "\"ab_experiment_test\":{\"version\":1,\"percentage\":{\"0\":100}},\"ab_pricing_test\":{\"version\":1,\"percentage\":{\"0\":100}}}";

    private RemoteConfigServer() {
    }

    /** The JSON object served from now on. */
    public static void setConfig(String json) {
        config = json;
    }

    /** The query string of the last config request (null before any). */
    public static String getLastQuery() {
        return lastQuery;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", ex -> {
            if (!HttpUtil.requireMethod(ex, "GET")) {
                return;
            }
            lastQuery = ex.getRequestURI().getRawQuery();
            HttpUtil.json(ex, 200, config);
        });
        server.createContext("/abtest", ex -> HttpUtil.json(ex, 200, abTests));
        server.start();
        return server;
    }
}
