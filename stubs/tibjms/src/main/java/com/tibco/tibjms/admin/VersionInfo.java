/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

/** A server or client version, major.minor.update. */
public class VersionInfo {
    static final String SERVER_VERSION = "8.6.0";
    private final String version;

    VersionInfo(String version) {
        this.version = version == null ? SERVER_VERSION : version;
    }

    public int getVersionMajor() {
        return Integer.parseInt(version.split("\\.")[0]);
    }

    @Override
    public String toString() {
        return version;
    }
}
