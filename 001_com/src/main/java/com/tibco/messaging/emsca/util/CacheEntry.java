package com.tibco.messaging.emsca.util;

/**
 * A static resource as cached: its content, path, modification time and that time as an HTTP date.
 */
public class CacheEntry {
    public byte[] data;
    public String resourcePath;
    public long modtime;
    public String lastModified;

    @Override
    public String toString() {
        return resourcePath + " (" + (data == null ? 0 : data.length) + " bytes, " + lastModified + ")";
    }
}
