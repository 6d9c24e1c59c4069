// Stand-in for the help desk's ticket API behind the game's proxy (Zendesk's v2 routes):
// POST /api/v2/tickets.json creates a ticket (201), GET /api/v2/search.json lists them,
// GET /api/v2/tickets/{id}/audits.json names the requester. Basic credentials are required.
// Tickets live in memory.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HelpDeskServer {
    public static final int PORT = 8125;
    private static final List<String[]> TICKETS = new ArrayList<>(); // id, subject, body, email, name

    private HelpDeskServer() {
    }

    public static synchronized List<String[]> getTickets() {
        return new ArrayList<>(TICKETS);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String ticketJson(String[] t) {
        return "{\"id\":" + t[0] + ",\"subject\":" + HttpUtil.quote(t[1]) + ",\"description\":" + HttpUtil.quote(t[2])
                + ",\"status\":\"new\",\"created_at\":\"" + t[5] + "\",\"updated_at\":\"" + t[5] + "\"}";
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v2/", ex -> {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                HttpUtil.json(ex, 401, "{\"error\":\"Couldn't authenticate you\"}");
                return;
            }
            synchronized (HelpDeskServer.class) {
                if ("POST".equals(ex.getRequestMethod()) && path.equals("/api/v2/tickets.json")) {
                    String body = HttpUtil.readBody(ex);
                    String[] t = {Integer.toString(TICKETS.size() + 1), field(body, "subject"), field(body, "body"),
                            field(body, "email"), field(body, "name"), new java.util.Date().toInstant().toString()};
                    TICKETS.add(t);
                    HttpUtil.json(ex, 201, "{\"ticket\":" + ticketJson(t) + "}");
                } else if ("GET".equals(ex.getRequestMethod()) && path.equals("/api/v2/search.json")) {
                    String q = ex.getRequestURI().getRawQuery();
                    String query = q == null ? "" : URLDecoder.decode(q.replaceFirst("^.*query=", "").replaceFirst("&.*$", ""), "UTF-8");
                    StringBuilder sb = new StringBuilder("{\"results\":[");
                    boolean first = true;
                    for (String[] t : TICKETS) {
                        if (!t[3].isEmpty() && query.contains("requester:") && !query.contains("requester:" + t[3])) {
                            continue;
                        }
                        sb.append(first ? "" : ",").append(ticketJson(t));
                        first = false;
                    }
                    HttpUtil.json(ex, 200, sb.append("]}").toString());
                } else if ("GET".equals(ex.getRequestMethod()) && path.matches("/api/v2/tickets/\\d+/audits.json")) {
                    int id = Integer.parseInt(path.replaceAll("\\D+", " ").trim().split(" ")[1]);
                    if (id < 1 || id > TICKETS.size()) {
                        HttpUtil.json(ex, 404, "{\"error\":\"RecordNotFound\"}");
                        return;
                    }
                    String[] t = TICKETS.get(id - 1);
                    HttpUtil.json(ex, 200, "{\"audits\":[],\"users\":[{\"role\":\"end-user\",\"email\":" + HttpUtil.quote(t[3])
                            + ",\"name\":" + HttpUtil.quote(t[4]) + "}]}");
                } else {
                    HttpUtil.json(ex, 404, "{\"error\":\"InvalidEndpoint\"}");
                }
            }
        });
        server.start();
        return server;
    }
}
