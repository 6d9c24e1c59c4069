/*
 * Converts message bodies between JSON text and Pomelo's protobuf wire format, per route. load
 * turns the client and server proto trees from the handshake into two maps of route to Proto, and
 * must run before encode or decode; canEncode and canDecode let callers choose between this codec
 * and plain JSON. Encoding walks the JSON keys and writes a key varint (tag << 3 | wire type)
 * followed by the value; decoding reads keys until the given length is used up and rebuilds a
 * JSONObject. Nested message types are resolved by name through a Proto's parent chain, up to a
 * root holding the top-level message definitions.
 */
package com.eldatec.libs.pomelo.protobuf;

import com.eldatec.libs.pomelo.exception.PomeloException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pomelo's protobuf codec for message bodies. The handshake brings the protos per route, client
 * side (to encode) and server side (to decode), written either as in the .json proto files
 * ({"required uInt32 id": 1, "message Item": {...}}) or already parsed ({"id": {"option", "type",
 * "tag"}, "__messages": {...}}). Types: uInt32, int32, sInt32 (varints, signed ones zigzag),
 * float, double (little endian), string and nested messages; repeated numbers are written as a
 * count followed by the values. Routes without a proto are sent as JSON text.
 */
public class Protobuf {
    /**
     * Replaced wholesale by load and empty until then, so canEncode and canDecode answer false for
     * every route before the handshake.
     */
    private Map<String, Proto> encoders = new HashMap<>();
    private Map<String, Proto> decoders = new HashMap<>();

    /**
     * One declared field: option (required, optional or repeated), type name, tag number and JSON
     * key.
     */
    private static final class Field {
        String option;
        String type;
        int tag;
        String name;
    }

    /**
     * The fields of one message, indexed by name for encoding and by tag for decoding, plus the
     * message types declared inside it.
     */
    private static final class Proto {
        final Map<String, Field> byName = new HashMap<>();
        final Map<Integer, Field> byTag = new HashMap<>();
        final Map<String, Proto> messages = new HashMap<>();
        Proto parent;

        Proto message(String type) {
            // Looks in this message first, then in each enclosing one up to the root, so an inner
            // definition shadows an outer one with the same name.
            for (Proto p = this; p != null; p = p.parent) {
                Proto m = p.messages.get(type);
                if (m != null) {
                    return m;
                }
            }
            return null;
        }
    }

    public void load(JSONObject clientProtos, JSONObject serverProtos) {
        // Both maps are rebuilt from scratch, so no proto from an earlier handshake remains.
        encoders = parseAll(clientProtos);
        decoders = parseAll(serverProtos);
    }

    public boolean canEncode(String route) {
        return route != null && encoders.containsKey(route);
    }

    public boolean canDecode(String route) {
        return route != null && decoders.containsKey(route);
    }

    public byte[] encode(String route, String json) throws PomeloException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A null body encodes as an empty message, that is, zero bytes.
            encodeMessage(out, encoders.get(route), json == null ? new JSONObject() : new JSONObject(json));
            return out.toByteArray();
        } catch (PomeloException e) {
            // A PomeloException is rethrown as is; JSON, cast and lookup failures become one that
            // names the route.
            throw e;
        } catch (Exception e) {
            throw new PomeloException("Cannot encode message for " + route, e);
        }
    }

    public String decode(String route, byte[] bytes) throws PomeloException {
        try {
            // The whole array is decoded as one message of the route's server proto; uInt values
            // come back as Long.
            return decodeMessage(decoders.get(route), ByteBuffer.wrap(bytes), bytes.length).toString();
        } catch (Exception e) {
            throw new PomeloException("Cannot decode message for " + route, e);
        }
    }

    // ---- protos ----

    private static Map<String, Proto> parseAll(JSONObject protos) {
        Map<String, Proto> result = new HashMap<>();
        if (protos == null) {
            return result;
        }
        // A shared root receives the top-level "message X" definitions and is the parent of every
        // route proto, so any route can refer to those types by name.
        Proto root = new Proto();
        for (Iterator<String> it = protos.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject value = protos.optJSONObject(key);
            if (value == null) {
                continue;
            }
            if (key.startsWith("message ")) {
                // substring(8) drops the "message " prefix; such keys declare types, not routes,
                // and never enter the result map.
                root.messages.put(key.substring(8).trim(), parse(value, root));
            } else {
                result.put(key, parse(value, root));
            }
        }
        return result;
    }

    private static Proto parse(JSONObject def, Proto parent) {
        Proto proto = new Proto();
        proto.parent = parent;
        // The already-parsed form keeps nested types under __messages; order relative to the
        // fields does not matter, since types are looked up only while encoding or decoding.
        JSONObject parsedMessages = def.optJSONObject("__messages");
        if (parsedMessages != null) {
            for (Iterator<String> it = parsedMessages.keys(); it.hasNext(); ) {
                String name = it.next();
                proto.messages.put(name, parse(parsedMessages.optJSONObject(name), proto));
            }
        }
        for (Iterator<String> it = def.keys(); it.hasNext(); ) {
            String key = it.next();
            // Skips __messages and any other internal key so it is not read as a field.
            if (key.startsWith("__")) {
                continue;
            }
            Object value = def.opt(key);
            // A key such as "required uInt32 id" with value 1 splits into option, type and name;
            // "message Item" with an object value declares a nested type.
            String[] words = key.trim().split("\\s+");
            if (words.length == 2 && "message".equals(words[0]) && value instanceof JSONObject) {
                proto.messages.put(words[1], parse((JSONObject) value, proto));
            } else if (words.length == 3 && value instanceof Number) {
                Field f = new Field();
                f.option = words[0];
                f.type = words[1];
                f.name = words[2];
                f.tag = ((Number) value).intValue();
                proto.byName.put(f.name, f);
                proto.byTag.put(f.tag, f);
            } else if (value instanceof JSONObject && ((JSONObject) value).has("tag")) {
                JSONObject o = (JSONObject) value;
                Field f = new Field();
                f.option = o.optString("option", "optional");
                f.type = o.optString("type");
                f.tag = o.optInt("tag");
                f.name = key;
                proto.byName.put(f.name, f);
                proto.byTag.put(f.tag, f);
            }
        }
        return proto;
    }

    // ---- encoding ----

    private static boolean isSimple(String type) {
        // Types written as a counted list of values under one key when repeated; strings and
        // messages instead get one key per element.
        switch (type) {
            case "uInt32": case "sInt32": case "int32": case "uInt64": case "sInt64": case "float": case "double":
                return true;
            default:
                return false;
        }
    }

    /**
     * Wire types: 0 varint, 1 eight bytes, 5 four bytes, 2 length-prefixed for strings and
     * messages.
     */
    private static int wireType(String type) {
        switch (type) {
            case "uInt32": case "sInt32": case "int32": case "uInt64": case "sInt64":
                return 0;
            case "double":
                return 1;
            case "float":
                return 5;
            default:
                return 2;
        }
    }

    /**
     * Seven bits per byte, lowest first, with the high bit set on every byte but the last; 300
     * gives 0xAC 0x02. The unsigned shift makes a negative value end after ten bytes.
     */
    private static void writeVarint(ByteArrayOutputStream out, long value) {
        long v = value;
        do {
            int b = (int) (v & 0x7f);
            v >>>= 7;
            out.write(v != 0 ? b | 0x80 : b);
        } while (v != 0);
    }

    private void encodeMessage(ByteArrayOutputStream out, Proto proto, JSONObject msg) throws Exception {
        for (Iterator<String> it = msg.keys(); it.hasNext(); ) {
            String name = it.next();
            // JSON keys the proto does not declare are dropped; declared fields absent from the
            // JSON are not written, required or not.
            Field f = proto.byName.get(name);
            if (f == null) {
                continue;
            }
            Object value = msg.get(name);
            if ("repeated".equals(f.option)) {
                // A repeated field must hold a JSON array; any other value fails the cast, and
                // encode then throws a PomeloException.
                JSONArray array = (JSONArray) value;
                if (array.length() == 0) {
                    continue;
                }
                if (isSimple(f.type)) {
                    // Example: repeated uInt32 with tag 2 and value [5, 7] writes key 0x10, count
                    // 2, then 0x05 0x07.
                    writeVarint(out, ((long) f.tag << 3) | wireType(f.type));
                    writeVarint(out, array.length());
                    for (int i = 0; i < array.length(); i++) {
                        encodeValue(out, proto, f.type, array.get(i));
                    }
                } else {
                    for (int i = 0; i < array.length(); i++) {
                        // Strings and messages repeat the key before each element; the decoder
                        // appends one element per key.
                        writeVarint(out, ((long) f.tag << 3) | wireType(f.type));
                        encodeValue(out, proto, f.type, array.get(i));
                    }
                }
            } else {
                // For a string field with tag 1 the key is 1 << 3 | 2, the single byte 0x0A.
                writeVarint(out, ((long) f.tag << 3) | wireType(f.type));
                encodeValue(out, proto, f.type, value);
            }
        }
    }

    private void encodeValue(ByteArrayOutputStream out, Proto proto, String type, Object value) throws Exception {
        switch (type) {
            case "uInt32": case "uInt64":
                writeVarint(out, ((Number) value).longValue());
                break;
            case "int32": case "sInt32": case "sInt64": {
                long n = ((Number) value).longValue();
                // Zigzag keeps small negatives short: 0, -1, 1, -2 become 0, 1, 2, 3. int32 is
                // zigzagged here too, like sInt32.
                writeVarint(out, (n << 1) ^ (n >> 63));
                break;
            }
            case "float":
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(((Number) value).floatValue()).array());
                break;
            case "double":
                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(((Number) value).doubleValue()).array());
                break;
            case "string": {
                // String.valueOf takes any JSON value, so a number in a string field is written as
                // its text.
                byte[] s = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
                writeVarint(out, s.length);
                out.write(s);
                break;
            }
            default: {
                // Any other type name is a message type, resolved from the current proto outward.
                Proto nested = proto.message(type);
                if (nested == null) {
                    throw new PomeloException("Unknown message type " + type);
                }
                // The nested message is built in its own buffer first because its byte length must
                // be written before it.
                ByteArrayOutputStream inner = new ByteArrayOutputStream();
                encodeMessage(inner, nested, (JSONObject) value);
                writeVarint(out, inner.size());
                out.write(inner.toByteArray());
            }
        }
    }

    // ---- decoding ----

    private static long readVarint(ByteBuffer in) {
        // Inverse of writeVarint; reading past the end of the buffer throws, and decode turns that
        // into a PomeloException.
        long result = 0;
        int shift = 0;
        int b;
        do {
            b = in.get() & 0xff;
            result |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return result;
    }

    private JSONObject decodeMessage(Proto proto, ByteBuffer in, int length) throws Exception {
        // length bounds this message: the top level passes the whole body, a nested message its
        // length prefix, so the loop stops at the nested end and returns to the outer message.
        int end = in.position() + length;
        JSONObject msg = new JSONObject();
        while (in.position() < end) {
            // The three wire-type bits are dropped; the field's declared type alone decides how
            // the value is read.
            int tag = (int) (readVarint(in) >>> 3);
            Field f = proto.byTag.get(tag);
            if (f == null) {
                throw new PomeloException("Unknown tag " + tag);
            }
            if ("repeated".equals(f.option)) {
                // Elements from several keys with the same tag go into one array, matching the
                // one-key-per-element encoding of strings and messages.
                JSONArray array = msg.optJSONArray(f.name);
                if (array == null) {
                    array = new JSONArray();
                    msg.put(f.name, array);
                }
                if (isSimple(f.type)) {
                    long count = readVarint(in);
                    for (long i = 0; i < count; i++) {
                        array.put(decodeValue(proto, f.type, in));
                    }
                } else {
                    array.put(decodeValue(proto, f.type, in));
                }
            } else {
                msg.put(f.name, decodeValue(proto, f.type, in));
            }
        }
        return msg;
    }

    private Object decodeValue(Proto proto, String type, ByteBuffer in) throws Exception {
        switch (type) {
            case "uInt32": case "uInt64":
                return readVarint(in);
            case "int32": case "sInt32": case "sInt64": {
                long n = readVarint(in);
                // Undoes zigzag: 3 gives (3 >>> 1) ^ -(3 & 1) = 1 ^ -1 = -2.
                return (n >>> 1) ^ -(n & 1);
            }
            case "float":
                // Floats come back widened to double. The byte order set on the buffer stays in
                // effect, which leaves the byte-wise varint reads unaffected.
                return (double) in.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            case "double":
                return in.order(ByteOrder.LITTLE_ENDIAN).getDouble();
            case "string": {
                // Strings are length-prefixed UTF-8, the same framing encodeValue writes.
                int length = (int) readVarint(in);
                byte[] s = new byte[length];
                in.get(s);
                return new String(s, StandardCharsets.UTF_8);
            }
            default: {
                Proto nested = proto.message(type);
                if (nested == null) {
                    throw new PomeloException("Unknown message type " + type);
                }
                int length = (int) readVarint(in);
                return decodeMessage(nested, in, length);
            }
        }
    }
}
