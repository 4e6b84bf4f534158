/*
 * Whole-stream helpers that read a stream, file or reader fully into memory or write bytes to a
 * file. Each one uses an 8192-element buffer, and the file and reader helpers close what they open
 * in finally blocks.
 */
package com.tibco.messaging.emsca.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class StreamUtilities {

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reading stops at end of stream, when read returns -1. The stream itself is not closed.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] readFully(File file) throws IOException {
        // Opened here, so it is closed in finally even when reading throws.
        InputStream in = new FileInputStream(file);
        try {
            return readFully(in);
        } finally {
            in.close();
        }
    }

    public static void write(File file, byte[] data) throws IOException {
        // FileOutputStream creates the file or truncates an existing one, so the file ends up
        // holding exactly data.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Reads the reader to its end and closes it. */
    public static String toString(Reader reader) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        } finally {
            // The reader is closed even when reading fails, unlike readFully(InputStream).
            reader.close();
        }
    }
}
