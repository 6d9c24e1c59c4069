package com.eldatec.libs.pomelo.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A package of the Pomelo wire protocol: one byte of type, three bytes of body length (big
 * endian), then the body.
 */
public class PomeloPackage {
    public static final int HEADER_LENGTH = 4;

    public enum Type {
        HANDSHAKE(1), HANDSHAKE_ACK(2), HEARTBEAT(3), DATA(4), KICK(5);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        static Type fromCode(int code) {
            for (Type t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }
    }

    private final Type type;
    private final byte[] body;

    private PomeloPackage(Type type, byte[] body) {
        this.type = type;
        this.body = body;
    }

    public Type getType() {
        return type;
    }

    /** The body; empty (never null) when the package has none. */
    public byte[] getBody() {
        return body;
    }

    public static byte[] encode(Type type, byte[] body) {
        int length = body == null ? 0 : body.length;
        byte[] out = new byte[HEADER_LENGTH + length];
        out[0] = (byte) type.getCode();
        out[1] = (byte) ((length >> 16) & 0xff);
        out[2] = (byte) ((length >> 8) & 0xff);
        out[3] = (byte) (length & 0xff);
        if (length > 0) {
            System.arraycopy(body, 0, out, HEADER_LENGTH, length);
        }
        return out;
    }

    /**
     * The first package of the bytes. A package of unknown type, or shorter than its header says,
     * comes back with a null type.
     */
    public static PomeloPackage decode(byte[] bytes) {
        if (bytes == null || bytes.length < HEADER_LENGTH) {
            return new PomeloPackage(null, new byte[0]);
        }
        int length = ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
        if (HEADER_LENGTH + length > bytes.length) {
            return new PomeloPackage(null, new byte[0]);
        }
        return new PomeloPackage(Type.fromCode(bytes[0] & 0xff), Arrays.copyOfRange(bytes, HEADER_LENGTH, HEADER_LENGTH + length));
    }

    /** UTF-8 bytes of the string; none for null. */
    public static byte[] strencode(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String strdecode(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }
}
