/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

/** The server's configuration file changed since it was last read or deployed. */
public class TibjmsAdminJsonFileModifiedException extends TibjmsAdminException {
    private static final long serialVersionUID = 1L;

    public TibjmsAdminJsonFileModifiedException(String message) {
        super(message);
    }
}
