/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

/** A server configuration document (tibemsd.json), as bytes. */
public class Configuration {
    private byte[] data = new byte[0];

    Configuration() {
    }

    Configuration(byte[] data) {
        this.data = data;
    }

    public void set(byte[] data) throws TibjmsAdminException {
        if (data == null) {
            throw new TibjmsAdminException("No configuration data");
        }
        this.data = data.clone();
    }

    public byte[] getAsBytes() {
        return data.clone();
    }
}
