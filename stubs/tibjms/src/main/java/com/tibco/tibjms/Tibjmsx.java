/*
 * Stand-in for the vendor's EMS client library (com.tibco.tibjms), which can't be had: only the members
 * that EMSCA (001_com) calls.
 */
package com.tibco.tibjms;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 helpers. */
public class Tibjmsx {

    public static String base64Encode(byte[] data) throws IOException {
        return base64Encode(data, true);
    }

    /** @param singleLine true for one line; false wraps the text at 76 columns */
    public static String base64Encode(byte[] data, boolean singleLine) throws IOException {
        return singleLine ? Base64.getEncoder().encodeToString(data) : Base64.getMimeEncoder().encodeToString(data);
    }

    /** The Base64 of a string's UTF-8 bytes. */
    public static String base64Encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the bytes, or null when the text is not Base64 */
    public static byte[] base64Decode(String text) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** @param strict true refuses text that is not Base64; false skips such characters */
    public static byte[] base64Decode(String text, boolean strict) throws IOException {
        try {
            return strict ? Base64.getDecoder().decode(text.trim()) : Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 text: " + e.getMessage(), e);
        }
    }
}
