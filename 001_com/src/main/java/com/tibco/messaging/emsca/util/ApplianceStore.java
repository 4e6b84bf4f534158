/*
 * Splits a store path at its last '/' into a location and a file name, either of which may be
 * null.
 */
package com.tibco.messaging.emsca.util;

/**
 * A store file of an appliance: location/filename.
 */
public class ApplianceStore {
    private final String location;
    private final String filename;

    private ApplianceStore(String location, String filename) {
        this.location = location;
        this.filename = filename;
    }

    /** @return the store, or null for no file */
    public static ApplianceStore parse(String storeFile) {
        if (storeFile == null || storeFile.isEmpty()) {
            return null;
        }
        // "a/b/c.db" gives location "a/b" and filename "c.db". "c.db" gives a null location.
        // "dir/" gives filename null. "/c.db" gives an empty location.
        int slash = storeFile.lastIndexOf('/');
        String name = storeFile.substring(slash + 1);
        return new ApplianceStore(slash < 0 ? null : storeFile.substring(0, slash), name.isEmpty() ? null : name);
    }

    public String getLocation() {
        return location;
    }

    public String getFilename() {
        return filename;
    }
}
