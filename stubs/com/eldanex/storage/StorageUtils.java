package com.eldanex.storage;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the host app's storage module: digests and stream closing.
 */
public class StorageUtils {

    /**
     * Lower-case hex MD5 of the text; null counts as the empty string.
     */
    public static String getMD5FromString(String text) {
        return hex("MD5", text == null ? "" : text);
    }

    /**
     * The request signature that the collect server checks: a SHA-256 digest of the signed value.
     */
    public static String signRequest(String signParam) {
        return hex("SHA-256", signParam == null ? "" : signParam);
    }

    public static void closeIO(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String hex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
