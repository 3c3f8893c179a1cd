package com.dratanex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 text of byte arrays, on one line.
 */
public class Base64 {

    /**
     * Option for encodeBytes(byte[], int): gzip the bytes before encoding them.
     */
    private static final int GZIP = 2;

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static String encodeBytes(byte[] source, int options) throws IOException {
        if ((options & GZIP) != 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(source);
            gzip.close();
            source = bytes.toByteArray();
        }
        return encodeBytes(source);
    }
}
