/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import java.util.List;

import org.json.simple.JSONObject;

/** A record of the stand-in server's state, read through typed getters. */
class Rec {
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
        if (v instanceof String) {
            String digits = ((String) v).replaceAll("[^0-9-].*", "");
            return digits.isEmpty() || digits.equals("-") ? 0 : Long.parseLong(digits);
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
