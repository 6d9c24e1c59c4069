package com.dorrevo.bikerace.codec;

import com.dorrevo.bikerace.multiplayer.PlayerEntry;
import com.dorrevo.bikerace.text.Base64Codec;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The ghost frames (a race's bike samples: position and angle, scaled to whole numbers) in the
 * compact form they are stored in. The binary form is a version byte, the sample count, then per
 * sample the change of x, y and angle from the sample before, each as a zig-zag varint. encode and
 * decode carry it as Base64 text (the "frames" attribute); decodeSamples reads it from a string
 * whose chars are the raw bytes (ISO-8859-1), as the bot downloads give it.
 */
public class FrameCodec {
    private static final int VERSION = 1;

    private FrameCodec() {
    }

    public static String encode(List<PlayerEntry> samples) {
        return Base64Codec.encode(toBytes(samples));
    }

    /** Decodes the Base64 text encode made; throws IllegalArgumentException on bad data. */
    public static List<PlayerEntry> decode(String frames) {
        return fromBytes(Base64Codec.decode(latin1(frames)));
    }

    /** Decodes raw frame bytes given one char per byte; throws IllegalArgumentException on bad data. */
    public static List<PlayerEntry> decodeSamples(String rawData) {
        return fromBytes(latin1(rawData));
    }

    static byte[] toBytes(List<PlayerEntry> samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(VERSION);
        writeVarint(out, samples.size());
        long x = 0, y = 0, angle = 0;
        for (PlayerEntry e : samples) {
            long ex = e.positionX, ey = e.positionY, ea = e.angle;
            writeSigned(out, ex - x);
            writeSigned(out, ey - y);
            writeSigned(out, ea - angle);
            x = ex;
            y = ey;
            angle = ea;
        }
        return out.toByteArray();
    }

    static List<PlayerEntry> fromBytes(byte[] data) {
        int[] pos = {0};
        if (data.length == 0 || data[0] != VERSION) {
            throw new IllegalArgumentException("Unknown frame data");
        }
        pos[0] = 1;
        long count = readVarint(data, pos);
        if (count < 0 || count > data.length) {
            throw new IllegalArgumentException("Bad frame count");
        }
        List<PlayerEntry> samples = new ArrayList<PlayerEntry>((int) count);
        long x = 0, y = 0, angle = 0;
        for (int i = 0; i < count; i++) {
            x += readSigned(data, pos);
            y += readSigned(data, pos);
            angle += readSigned(data, pos);
            samples.add(new PlayerEntry(x, y, angle));
        }
        return samples;
    }

    private static void writeSigned(ByteArrayOutputStream out, long value) {
        writeVarint(out, (value << 1) ^ (value >> 63));
    }

    private static long readSigned(byte[] data, int[] pos) {
        long v = readVarint(data, pos);
        return (v >>> 1) ^ -(v & 1);
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static long readVarint(byte[] data, int[] pos) {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos[0] >= data.length) {
                throw new IllegalArgumentException("Truncated frame data");
            }
            int b = data[pos[0]++] & 0xFF;
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IllegalArgumentException("Bad frame data");
    }

    private static byte[] latin1(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
