/*
 * Distinct EMSDataStoreException subtype that can be caught separately; it carries only the
 * message.
 */
package com.tibco.tibems.tibemsd.internal.db;

public class EMSDataStoreLockException extends EMSDataStoreException {
    private static final long serialVersionUID = 1L;
    
    public EMSDataStoreLockException(String msg) {
        super(msg);
    }

}
