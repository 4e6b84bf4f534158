/*
 * An immutable version built from one to four dot-separated integers. equals and hashCode compare
 * the number arrays, and toString rejoins them with dots.
 */
package com.tibco.messaging.emsca.util;

import java.util.Arrays;

/**
 * A dotted version, major.minor[.update[.build]].
 */
public class Version {
    /**
     * Has no parts, so getMajor gives 0 and toString gives "".
     */
    public static final Version EMPTY = new Version(new int[0]);

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /** @throws IllegalArgumentException when the text is no version */
    public Version(String dotted) {
        // The trimmed text must be digits with up to three more ".digits" groups, so "10.2.1"
        // passes and "10." or "v10" fail. A number too large for int makes parseInt throw
        // NumberFormatException, which is also an IllegalArgumentException.
        if (dotted == null || !dotted.trim().matches("\\d+(\\.\\d+){0,3}")) {
            throw new IllegalArgumentException("Not a version: " + dotted);
        }
        String[] s = dotted.trim().split("\\.");
        parts = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            parts[i] = Integer.parseInt(s[i]);
        }
    }

    public int getMajor() {
        return parts.length > 0 ? parts[0] : 0;
    }

    @Override
    public boolean equals(Object o) {
        // Arrays are compared element by element, including length, so "1.0" and "1" are not
        // equal.
        return o instanceof Version && Arrays.equals(parts, ((Version) o).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int p : parts) {
            sb.append(sb.length() == 0 ? "" : ".").append(p);
        }
        return sb.toString();
    }
}
