/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/** A record of the stand-in server's state, read through typed getters. */
class Rec {
    private static final Pattern SIZE = Pattern.compile("(-?\\d+)\\s*(?:([KMG])B)?", Pattern.CASE_INSENSITIVE);
    final JSONObject m;

    Rec(JSONObject m) {
        this.m = m == null ? new JSONObject() : m;
    }

    String s(String key) {
        Object v = m.get(key);
        return v == null ? null : v.toString();
    }

    long l(String key) {
        Object v = m.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        Matcher size = v instanceof String ? SIZE.matcher(((String) v).trim()) : null;
        if (size != null && size.lookingAt()) {
            // an EMS size: a number of bytes, or of KB, MB or GB (any case), KB being 1024
            int unit = size.group(2) == null ? 0 : "KMG".indexOf(size.group(2).toUpperCase()) + 1;
            return Long.parseLong(size.group(1)) << (10 * unit);
        }
        return 0;
    }

    int i(String key) {
        return (int) l(key);
    }

    boolean b(String key) {
        Object v = m.get(key);
        return Boolean.TRUE.equals(v) || "true".equals(v);
    }

    boolean has(String key) {
        return m.get(key) != null;
    }

    /** A list of names (strings, or objects with a name) or a comma-separated value; null when absent. */
    String[] sa(String key) {
        Object v = m.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof List) {
            List<?> list = (List<?>) v;
            String[] a = new String[list.size()];
            for (int i = 0; i < a.length; i++) {
                Object e = list.get(i);
                a[i] = String.valueOf(e instanceof JSONObject ? ((JSONObject) e).get("name") : e);
            }
            return a;
        }
        return v.toString().split(",");
    }

    StatData stat(String key) {
        Object v = m.get(key);
        return v instanceof JSONObject ? new StatData((JSONObject) v) : null;
    }
}
