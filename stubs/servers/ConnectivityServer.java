// Stand-in for the connectivity probe that ConnectivityChecker asks (a URL answering 204 No Content
// while the network is up): GET /generate_204 on this machine answers 204.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class ConnectivityServer {
    public static final int PORT = 8120;

    private ConnectivityServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/generate_204", ex -> {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        return server;
    }
}
