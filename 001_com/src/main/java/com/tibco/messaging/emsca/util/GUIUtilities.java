package com.tibco.messaging.emsca.util;

import com.tibco.messaging.emsca.GUIServerConstants;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GUIUtilities {
    /**
     * A key is word characters and dots, with optional spaces inside the braces: "{{ host.name }}"
     * looks up "host.name".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([\\w.]+)\\s*\\}\\}");
    /**
     * Volatile, so a change made through setSecurityOff is seen by every thread that calls
     * getUserName.
     */
    private static volatile boolean securityOff;

    /** @return the user's name; "anyone" when there is no user or security is off */
    public static String getUserName(Principal principal) {
        if (principal == null || securityOff) {
            return GUIServerConstants.DEFAULT_USER;
        }
        return principal.getName();
    }

    public static void setSecurityOff(boolean off) {
        securityOff = off;
    }

    /** The names and addresses of this host. */
    public static Set<String> getKnownHostNames() {
        // A TreeSet keeps the names sorted and drops a name or address that turns up twice.
        Set<String> names = new TreeSet<String>();
        names.add("localhost");
        try {
            names.add(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            // no name: the addresses still count
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    names.add(a.getHostAddress());
                }
            }
        } catch (Exception e) {
            // the names found so far
        }
        return names;
    }

    /**
     * Replaces the placeholders {{key}} of a text with their values.
     *
     * @param removeUnknown true removes the placeholders that have no value, false leaves them
     */
    public static String templatize(String text, Map<String, String> values, boolean removeUnknown) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = values.get(m.group(1));
            // quoteReplacement makes '$' and '\' in a value literal rather than group references.
            // A kept unknown placeholder is the whole match, spaces included.
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : removeUnknown ? "" : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
