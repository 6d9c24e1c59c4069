// Stand-in for the receipt verifier (POST /v4/google_receipt with the purchase as JSON). The store
// on this machine sells nothing, so it knows no receipt and answers {"status":"invalid"}; only a
// test's own call (addKnownToken) makes it answer "valid". A "valid" answer is signed
// (SHA1withRSA over token + sku + signature + timestamp) with a key of this stand-in's own, which
// the game's pinned key does not match: the game keeps such a purchase unverified.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReceiptServer {
    public static final int PORT = 8122;
    private static final Set<String> KNOWN_TOKENS = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger REQUESTS = new AtomicInteger();
    private static KeyPair keyPair;

    private ReceiptServer() {
    }

    public static void addKnownToken(String token) {
        KNOWN_TOKENS.add(token);
    }

    public static int getRequestCount() {
        return REQUESTS.get();
    }

    /** This stand-in's public key (X.509, Base64). */
    public static synchronized String getPublicKeyBase64() throws Exception {
        return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
    }

    private static synchronized KeyPair keys() throws Exception {
        if (keyPair == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            keyPair = gen.generateKeyPair();
        }
        return keyPair;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v4/google_receipt", ex -> {
            REQUESTS.incrementAndGet();
            if (!HttpUtil.requireMethod(ex, "POST")) {
                return;
            }
            String body = HttpUtil.readBody(ex);
            String token = field(body, "token");
            if (!KNOWN_TOKENS.contains(token)) {
                HttpUtil.json(ex, 200, "{\"status\":\"invalid\"}");
                return;
            }
            try {
                String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initSign(keys().getPrivate());
                sig.update((token + field(body, "sku") + field(body, "signature") + timestamp).getBytes(StandardCharsets.UTF_8));
                String signature = Base64.getEncoder().encodeToString(sig.sign());
                HttpUtil.json(ex, 200, "{\"status\":\"valid\",\"signature\":" + HttpUtil.quote(signature)
                        + ",\"timestamp\":" + HttpUtil.quote(timestamp) + "}");
            } catch (Exception e) {
                HttpUtil.json(ex, 500, "{\"error\":\"signing\"}");
            }
        });
        server.start();
        return server;
    }
}
