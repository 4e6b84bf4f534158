/*
 * Stand-in for the vendor's EMS client library (com.tibco.tibjms), which can't be had: only the members
 * that EMSCA (001_com) calls.
 */
package com.tibco.tibjms;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.JMSException;

/** A server URL: [tcp|ssl://][host][:port], host localhost and port 7222 when left out. */
public class TibjmsxURL {
    private static final Pattern URL = Pattern.compile("(?:([A-Za-z]+)://)?([^:/\\s]*)(?::(\\d+))?");
    private final String protocol;
    private final String host;
    private final int port;

    private TibjmsxURL(String protocol, String host, int port) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public static TibjmsxURL parse(String url) throws JMSException {
        Matcher m = url == null ? null : URL.matcher(url.trim());
        if (m == null || url.trim().isEmpty() || !m.matches()) {
            throw new JMSException("Invalid URL '" + url + "'");
        }
        String protocol = m.group(1) == null ? "tcp" : m.group(1).toLowerCase(Locale.ROOT);
        if (!protocol.equals("tcp") && !protocol.equals("ssl")) {
            throw new JMSException("Invalid protocol in URL '" + url + "'");
        }
        int port = m.group(3) == null ? 7222 : Integer.parseInt(m.group(3));
        if (port < 1 || port > 65535) {
            throw new JMSException("Invalid port in URL '" + url + "'");
        }
        return new TibjmsxURL(protocol, m.group(2).isEmpty() ? "localhost" : m.group(2), port);
    }

    /** The URL in full: protocol://host:port. */
    public String getFullURL() {
        return protocol + "://" + host + ":" + port;
    }

    String getProtocol() {
        return protocol;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }
}
