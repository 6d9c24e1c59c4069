/*
 * Builds and parses the message layer of the Pomelo protocol, the bytes inside a DATA package.
 * encode is static and returns the bytes directly; decode parses bytes into an instance whose
 * route and body stay settable, so a caller can replace a route code with its name or a protobuf
 * body with decoded JSON. Whether an id or a route is present follows only from the type: requests
 * carry both, responses only the id, notifies and pushes only the route.
 */
package com.eldatec.libs.pomelo.protocol;

import com.eldatec.libs.pomelo.exception.PomeloException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A message carried in a DATA package: a flag byte (type &lt;&lt; 1 | route compressed), the request
 * id as a base-128 varint (requests and responses), the route (requests, notifies and pushes) as a
 * length-prefixed string or a 2-byte code from the handshake's dictionary, then the body.
 */
public class PomeloMessage {
    /**
     * Type numbers, written into bits 1 to 3 of the flag byte.
     */
    public static final int TYPE_REQUEST = 0;
    public static final int TYPE_NOTIFY = 1;
    public static final int TYPE_RESPONSE = 2;
    public static final int TYPE_PUSH = 3;

    private final int id;
    private final int type;
    private final int compressRoute;
    private String route;
    private byte[] body;

    private PomeloMessage(int id, int type, int compressRoute, String route, byte[] body) {
        this.id = id;
        this.type = type;
        this.compressRoute = compressRoute;
        this.route = route;
        this.body = body;
    }

    private static boolean hasId(int type) {
        return type == TYPE_REQUEST || type == TYPE_RESPONSE;
    }

    private static boolean hasRoute(int type) {
        return type == TYPE_REQUEST || type == TYPE_NOTIFY || type == TYPE_PUSH;
    }

    /** With a compressed route, the route is the dictionary code written as a number. */
    public static byte[] encode(int id, int type, int compressRoute, String route, byte[] body) throws PomeloException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: a request (0) with a compressed route gives 0x01; an uncompressed push (3)
        // gives 0x06.
        out.write((type << 1) | (compressRoute > 0 ? 1 : 0));
        if (hasId(type)) {
            // The id as a varint: 200 gives 0xC8 0x01. The unsigned shift ends a negative id after
            // five bytes.
            int v = id;
            do {
                int b = v & 0x7f;
                v >>>= 7;
                out.write(v != 0 ? b | 0x80 : b);
            } while (v != 0);
        }
        if (hasRoute(type)) {
            if (compressRoute > 0) {
                int code;
                try {
                    code = Integer.parseInt(route);
                } catch (NumberFormatException e) {
                    throw new PomeloException("Compressed route is no code: " + route, e);
                }
                // High byte first, so code 258 gives 0x01 0x02; only the low 16 bits of the code
                // are written.
                out.write((code >> 8) & 0xff);
                out.write(code & 0xff);
            } else {
                byte[] routeBytes = route == null ? new byte[0] : route.getBytes(StandardCharsets.UTF_8);
                // The length prefix is one byte, so a route longer than 255 UTF-8 bytes cannot be
                // written; a null route is written as length 0.
                if (routeBytes.length > 255) {
                    throw new PomeloException("Route too long: " + route);
                }
                out.write(routeBytes.length);
                out.write(routeBytes, 0, routeBytes.length);
            }
        }
        // The body follows without framing; its length is whatever remains of the package.
        if (body != null) {
            out.write(body, 0, body.length);
        }
        return out.toByteArray();
    }

    public static PomeloMessage decode(byte[] bytes) throws PomeloException {
        if (bytes == null || bytes.length == 0) {
            throw new PomeloException("Empty message");
        }
        try {
            int offset = 0;
            int flag = bytes[offset++] & 0xff;
            // Three type bits; bit 0 of the flag is the compressed-route flag.
            int type = (flag >> 1) & 0x7;
            int compressRoute = flag & 1;
            int id = 0;
            if (hasId(type)) {
                int shift = 0;
                int b;
                do {
                    b = bytes[offset++] & 0xff;
                    // Same varint as encode, read lowest seven bits first.
                    id |= (b & 0x7f) << shift;
                    shift += 7;
                } while ((b & 0x80) != 0);
            }
            String route = null;
            if (hasRoute(type)) {
                if (compressRoute > 0) {
                    // A compressed route is returned as the decimal code, to be mapped to a name
                    // through the handshake dictionary.
                    route = Integer.toString(((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
                    offset += 2;
                } else {
                    int length = bytes[offset++] & 0xff;
                    route = new String(bytes, offset, length, StandardCharsets.UTF_8);
                    offset += length;
                }
            }
            // Responses carry no route, so route stays null for them; the body is a copy of every
            // byte after the header and may be empty.
            return new PomeloMessage(id, type, compressRoute, route, Arrays.copyOfRange(bytes, offset, bytes.length));
        } catch (RuntimeException e) {
            // A truncated header runs past the array, and the index exception is reported as a
            // PomeloException.
            throw new PomeloException("Malformed message", e);
        }
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getCompressRoute() {
        return compressRoute;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /** The body as a JSON object; an empty object when it is none. */
    public JSONObject getBodyJson() {
        try {
            // A null body, or one that is not a JSON object such as still-encoded protobuf bytes,
            // yields an empty object instead of an exception.
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return "PomeloMessage{id=" + id + ", type=" + type + ", route=" + route + "}";
    }
}
