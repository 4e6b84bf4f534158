package com.tibco.tibems.tibemsd.internal.db;

import org.hibernate.HibernateException;

/**
 * Exception raised by the EMS data store; it can carry the underlying Hibernate exception.
 */
public class EMSDataStoreException extends Exception {

    private static final long serialVersionUID = 6070198022293492211L;

    /**
     * Stays null unless setLinkedException is called.
     */
    private HibernateException m_linkedException;

    public EMSDataStoreException(String message) {
        super(message);
    }

    public void setLinkedException(HibernateException exception) {
        m_linkedException = exception;
    }
    
    public HibernateException getLinkedException() {
        return m_linkedException;
    }

}
