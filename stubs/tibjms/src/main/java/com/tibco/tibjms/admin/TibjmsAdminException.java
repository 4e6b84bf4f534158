/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import javax.jms.JMSException;

/** An administration request failed. */
public class TibjmsAdminException extends JMSException {
    private static final long serialVersionUID = 1L;

    public TibjmsAdminException(String message) {
        super(message);
    }
}
