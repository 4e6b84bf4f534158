/*
 * Plain holder for one client connection's stored attributes, with one getter and one setter per
 * field and no checks on any value.
 */
package com.tibco.tibems.tibemsd.internal.db;

/**
 * Holds the stored attributes of a client connection.
 */
public class Connection {

    private int m_connectionType;
    private String m_user;
    private String m_clientId;
    private boolean m_newTempDests;
    private long m_connId;
	/**
	 * Boxed, unlike the other ids, so it can be null; getStoreId returns null until setStoreId is
	 * called.
	 */
	private Long m_storeId;
    
    public Long getStoreId() {
		return m_storeId;
	}

	public void setStoreId(Long storeId) {
		m_storeId = storeId;
	}

	public long getConnId() {
        return m_connId;
    }

    public void setConnId(long connectionId) {
    	m_connId = connectionId;
    }

    public int getConnType() {
        return m_connectionType;
    }

    public void setConnType(int connectionType) {
    	m_connectionType = connectionType;
    }

    public String getClientId() {
        return m_clientId;
    }

    public void setClientId(String clientId) {
        this.m_clientId = clientId;
    }

    public String getUser() {
        return m_user;
    }

    public void setUser(String user) {
    	m_user = user;
    }
    
    public boolean getNewTempDests() {
        return m_newTempDests;
    }

    public void setNewTempDests(boolean newTempDests) {
    	m_newTempDests = newTempDests;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
         // Leaves out the store id; a null client id or user prints as the text null.
         return "Connection:" + "  connid=" + m_connId +
        		 " connectionTye=" + m_connectionType +
        		 " clientId=" + m_clientId +
        		 " username=" + m_user +
        		 " newTempDests=" + m_newTempDests;

    }
}
