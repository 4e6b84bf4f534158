/*
 * Picks a content type by file extension. Jetty's default table is tried first, then a few
 * extensions handled here, and finally a generic binary type.
 */
package com.tibco.messaging.emsca.util;

/**
 * The content type of a static resource, by its extension.
 */
public class MimeTypes {

    public static String getMimeTypeForPath(String path) {
        String mime = org.eclipse.jetty.http.MimeTypes.getDefaultMimeByExtension(path);
        if (mime != null) {
            // Any text/html variant from Jetty, such as one with a charset, is reduced to plain
            // "text/html".
            return mime.startsWith("text/html") ? "text/html" : mime;
        }
        // Lower-casing lets "FONT.TTF" match ".ttf".
        String p = path.toLowerCase();
        if (p.endsWith(".ttf")) {
            return "font/ttf";
        }
        if (p.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (p.endsWith(".map") || p.endsWith(".json")) {
            return "application/json";
        }
        return "application/octet-stream";
    }
}
