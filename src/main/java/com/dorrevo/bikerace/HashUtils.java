/*
 * Hex-string helpers: a streaming SHA-256 digest, and readers that turn lines of comma-separated
 * signed byte values into strings through GameProgress.unscramble and decodeString.
 */
package com.dorrevo.bikerace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * Reads the stream in 1024-byte chunks until read returns -1 and returns 64 uppercase hex
     * characters; the caller keeps ownership of the stream and must close it.
     */
    public static String computeSha256(InputStream name) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        int aByte;
        byte[] buf = new byte[1024];
        while ((aByte = name.read(buf)) != -1) {
            // Only the aByte bytes actually read are hashed, since the final chunk usually fills
            // just part of buf.
            md.update(buf, 0, aByte);

        }
        return toHex(md.digest());
    }

    public static String csvToHex(String s) {
        String[] parts = s.split(",");

        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each value must fit a signed byte, -128 to 127, with no surrounding spaces, or
            // Byte.parseByte throws NumberFormatException, which neither this method nor the
            // readers catch.
            bytes[i] = Byte.parseByte(parts[i]);
        }

        bytes = GameProgress.unscramble(bytes);
        String hex = GameProgress.decodeString(bytes);

        return hex;
    }

    public static String readHashPair(InputStream name) {
        String bytesStr = "";
        try {
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(name));
            String h1 = streamReader.readLine();
            String h2 = streamReader.readLine();
            // Expects at least two lines; on IOException the stack trace is printed and the empty
            // initial string is returned.
            bytesStr = csvToHex(h1) + csvToHex(h2);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytesStr;
    }

    public static String readHashPairSeparated(InputStream name) {
        String bytesStr = "";
        try {
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(name));
            String h1 = streamReader.readLine();
            String h2 = streamReader.readLine();
            // Same as readHashPair but with a semicolon between the two decoded strings, so
            // callers can split them apart again.
            bytesStr = csvToHex(h1) + ";" + csvToHex(h2);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytesStr;
    }

    private static String toHex(byte[] sha1bytes) {
        char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

        char[] hexChars = new char[sha1bytes.length * 2];
        for ( int j = 0; j < sha1bytes.length; j++ ) {
            // Masking with 0xFF undoes sign extension: byte -1 becomes 255, giving hexArray[15]
            // twice, so "FF"; byte 0x3A gives 3 and 10, so "3A".
            int v = sha1bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
