// Stand-in for the remote-config server (GET /config?bundle_id=…&platform=…): answers the JSON
// object of the config file, read again on each request, so an edited file reaches the app at its
// next update; GET /abtest answers the A/B tests' group percentages from their file the same way.
// The files are named by the system properties remoteconfig.file and remoteconfig.abtest.file
// (defaults: remote-config.json and abtests.json beside this file). A string value "now+14d"
// (or now-1d; units s, m, h, d) is served as that moment in milliseconds since the epoch, counted
// from the time of serving.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RemoteConfigServer {
    public static final int PORT = 8121;
    public static final String CONFIG_FILE = "remoteconfig.file";
    public static final String AB_TEST_FILE = "remoteconfig.abtest.file";
    private static final Pattern RELATIVE_TIME = Pattern.compile("\"now([+-]\\d+)([smhd])\"");
    private static volatile String lastQuery;

    private RemoteConfigServer() {
    }

    /** The query string of the last config request (null before any). */
    public static String getLastQuery() {
        return lastQuery;
    }

    /** The file's text with each relative time replaced by the moment it names. */
    static String read(String property, String defaultFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty(property, defaultFile))),
                StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        Matcher m = RELATIVE_TIME.matcher(text);
        StringBuffer served = new StringBuffer();
        while (m.find()) {
            long unit = "s".equals(m.group(2)) ? 1000L : "m".equals(m.group(2)) ? 60000L
                    : "h".equals(m.group(2)) ? 3600000L : 86400000L;
            m.appendReplacement(served, Long.toString(now + Long.parseLong(m.group(1)) * unit));
        }
        return m.appendTail(served).toString();
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", ex -> {
            if (!HttpUtil.requireMethod(ex, "GET")) {
                return;
            }
            lastQuery = ex.getRequestURI().getRawQuery();
            HttpUtil.json(ex, 200, read(CONFIG_FILE, "stubs/servers/remote-config.json"));
        });
        server.createContext("/abtest", ex -> HttpUtil.json(ex, 200, read(AB_TEST_FILE, "stubs/servers/abtests.json")));
        server.start();
        return server;
    }
}
