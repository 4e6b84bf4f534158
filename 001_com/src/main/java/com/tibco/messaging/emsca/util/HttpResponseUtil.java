package com.tibco.messaging.emsca.util;

import com.tibco.messaging.emsca.GUIServerConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Writing responses: status and text, data with its type and dates, and JSON or a part of it.
 */
public class HttpResponseUtil {

    /** The user cookie, which the pages read to show who is logged in. */
    public static void setUpUserNameCookie(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String user = GUIUtilities.getUserName(request.getUserPrincipal());
        Cookie cookie = new Cookie(GUIServerConstants.TIBCO_CA_USER_COOKIE_NAME, URLEncoder.encode(user, "UTF-8"));
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    public static void invalidateSession(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        Cookie cookie = new Cookie(GUIServerConstants.TIBCO_CA_USER_COOKIE_NAME, "");
        cookie.setPath("/");
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    /** A status with a message as plain text; no body for a null or empty message. */
    public static void sendResponse(HttpServletResponse response, int status, String message) throws IOException {
        byte[] data = message == null || message.isEmpty() ? null : message.getBytes(StandardCharsets.UTF_8);
        sendResponse(response, status, data, "text/plain; charset=UTF-8", null, null);
    }

    /** A status with data of a type; the dates, when given, as Last-Modified and Expires. */
    public static void sendResponse(HttpServletResponse response, int status, byte[] data, String mimeType,
                                    String lastModified, String expires) throws IOException {
        if (response.isCommitted()) {
            return;
        }
        response.setStatus(status);
        if (lastModified != null) {
            response.setHeader("Last-Modified", lastModified);
        }
        if (expires != null) {
            response.setHeader("Expires", expires);
        }
        if (data != null) {
            if (mimeType != null) {
                response.setContentType(mimeType);
            }
            writeBytes(response, data);
        }
    }

    public static void sendBadRequestResponse(HttpServletResponse response, String message) throws IOException {
        sendResponse(response, HttpServletResponse.SC_BAD_REQUEST, message);
    }

    public static void writeBytes(HttpServletResponse response, byte[] data) throws IOException {
        response.setContentLength(data.length);
        OutputStream out = response.getOutputStream();
        out.write(data);
        out.flush();
    }

    public static void sendJsonResponse(HttpServletResponse response, JSONObject json, String jsonPointer) throws IOException {
        sendJsonResponse(response, json, jsonPointer, null, null, null);
    }

    public static void sendJsonResponse(HttpServletResponse response, JSONObject json, String jsonPointer,
                                        Long lastModified) throws IOException {
        sendJsonResponse(response, json, jsonPointer, lastModified, null, null);
    }

    /**
     * The part of the JSON that the pointer names (all of it for null or "/"): objects and arrays as JSON,
     * other values as text, 404 when there is nothing there. With a filter property, only the elements
     * of an array whose property has the value given are kept.
     */
    public static void sendJsonResponse(HttpServletResponse response, JSONObject json, String jsonPointer,
                                        Long lastModified, String filterProperty, String filterValue) throws IOException {
        String pointer = jsonPointer == null || jsonPointer.startsWith("/") ? jsonPointer : "/" + jsonPointer;
        Object value = JSONPointer.resolve(pointer, json);
        if (value instanceof List && filterProperty != null) {
            JSONArray kept = new JSONArray();
            for (Object e : (List<?>) value) {
                if (e instanceof JSONObject && String.valueOf(((JSONObject) e).get(filterProperty)).equals(filterValue)) {
                    kept.add(e);
                }
            }
            value = kept;
        }
        if (value == null) {
            sendResponse(response, HttpServletResponse.SC_NOT_FOUND, "Could not resolve '" + jsonPointer + "'.");
            return;
        }
        String modified = lastModified == null ? null : GMTDateFormatter.toGMT(lastModified);
        if (value instanceof JSONObject || value instanceof JSONArray) {
            sendResponse(response, HttpServletResponse.SC_OK, JSONPrettyPrinter.prettyPrint(value).getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=UTF-8", modified, null);
        } else {
            sendResponse(response, HttpServletResponse.SC_OK, String.valueOf(value).getBytes(StandardCharsets.UTF_8),
                    "text/plain; charset=UTF-8", modified, null);
        }
    }
}
