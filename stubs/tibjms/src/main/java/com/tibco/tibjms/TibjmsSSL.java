/*
 * Stand-in for the vendor's EMS client library (com.tibco.tibjms), which can't be had: only the members
 * that EMSCA (001_com) calls.
 */
package com.tibco.tibjms;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;

/** The cipher suites of SSL connections, by their JSSE names. */
public class TibjmsSSL {
    private static String[] cipherSuites;

    /**
     * @param spec suite names separated by ':' or ',', each optionally prefixed with '+' (add) or '-' (remove);
     *             ALL stands for every supported suite, DEFAULT for the default ones
     */
    public static synchronized void setCipherSuites(String spec) throws NoSuchAlgorithmException {
        SSLContext ssl = SSLContext.getDefault();
        List<String> supported = Arrays.asList(ssl.getSupportedSSLParameters().getCipherSuites());
        Set<String> suites = new LinkedHashSet<String>();
        for (String item : spec.split("[:,]")) {
            item = item.trim();
            boolean remove = item.startsWith("-");
            String name = item.startsWith("-") || item.startsWith("+") ? item.substring(1) : item;
            List<String> names;
            if (name.isEmpty()) {
                continue;
            } else if (name.equalsIgnoreCase("ALL")) {
                names = supported;
            } else if (name.equalsIgnoreCase("DEFAULT")) {
                names = Arrays.asList(ssl.getDefaultSSLParameters().getCipherSuites());
            } else if (supported.contains(name)) {
                names = Arrays.asList(name);
            } else {
                throw new IllegalArgumentException("Unsupported cipher suite '" + name + "'");
            }
            if (remove) {
                suites.removeAll(names);
            } else {
                suites.addAll(names);
            }
        }
        if (suites.isEmpty()) {
            throw new IllegalArgumentException("No cipher suite in '" + spec + "'");
        }
        cipherSuites = suites.toArray(new String[0]);
    }

    /** @return the suites set, or the default ones */
    public static synchronized String[] getClientCipherSuites() throws NoSuchAlgorithmException {
        if (cipherSuites == null) {
            return SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites();
        }
        return cipherSuites.clone();
    }
}
