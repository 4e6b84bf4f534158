package com.tibco.messaging.emsca.util;

/**
 * EMS destination wildcards: names are split on '.', '*' stands for one element, '>' for all that follow.
 */
public class DestinationMatcher {

    public static boolean isMatch(String destination, String pattern) {
        String[] p = pattern.split("\\.", -1);
        String[] d = destination.split("\\.", -1);
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals(">")) {
                return d.length > i;
            }
            if (i >= d.length || !(p[i].equals("*") || p[i].equals(d[i]))) {
                return false;
            }
        }
        return p.length == d.length;
    }
}
