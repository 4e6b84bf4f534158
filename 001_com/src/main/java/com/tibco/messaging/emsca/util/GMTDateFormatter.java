package com.tibco.messaging.emsca.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as HTTP headers write them (RFC 1123), for Last-Modified and Expires.
 */
public class GMTDateFormatter {

    public static String toGMT(Long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis.longValue()));
    }
}
