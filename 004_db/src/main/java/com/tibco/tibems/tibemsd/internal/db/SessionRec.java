package com.tibco.tibems.tibemsd.internal.db;

/**
 * 
 * Session in store
 */
public class SessionRec {
    /**
     * Store ID
     */
    private Long m_storeId;

    /**
     * Session ID
     */
    private long m_sessId;

    /**
     * ID of the connection where this session was created
     */
    private long m_connId;

    /**
     * Acknowledge mode of the session
     */
    private int m_ackMode;

    /**
     * Transacted flag of the session
     */
    private boolean m_transacted;

    /**
     * XA flag of the session
     */
    private boolean m_xa;

    /**
     * Prefix for message IDs
     */
    private String m_msgIdPrefix;

    /**
     * @return the m_storeId
     */
    public Long getStoreId() {
        // Boxed field: this returns null until setStoreId is called.
        return m_storeId;
    }

    /**
     * @param m_storeId
     *            the m_storeId to set
     */
    public void setStoreId(Long m_storeId) {
        // The parameter shadows the field, so this. is required; without it the field would never
        // change. The same holds for every setter in this class.
        this.m_storeId = m_storeId;
    }

    /**
     * @return the m_sessId
     */
    public long getSessId() {
        return m_sessId;
    }

    /**
     * @param m_sessId
     *            the m_sessId to set
     */
    public void setSessId(long m_sessId) {
        this.m_sessId = m_sessId;
    }

    /**
     * @return the m_connId
     */
    public long getConnId() {
        return m_connId;
    }

    /**
     * @param m_connId
     *            the m_connId to set
     */
    public void setConnId(long m_connId) {
        this.m_connId = m_connId;
    }

    /**
     * @return the m_ackMode
     */
    public int getAcknowledgeMode() {
        return m_ackMode;
    }

    /**
     * @param m_ackMode
     *            the m_ackMode to set
     */
    public void setAcknowledgeMode(int m_ackMode) {
        // Stored as given; no range check is made on the mode value.
        this.m_ackMode = m_ackMode;
    }

    /**
     * @return the m_transacted
     */
    public boolean getTransacted() {
        return m_transacted;
    }

    /**
     * @param m_transacted
     *            the m_transacted to set
     */
    public void setTransacted(boolean m_transacted) {
        this.m_transacted = m_transacted;
    }

    /**
     * @return the m_xa
     */
    public boolean getXA() {
        // Independent of the transacted flag; nothing in this class ties the two together.
        return m_xa;
    }

    /**
     * @param m_xa
     *            the m_xa to set
     */
    public void setXA(boolean m_xa) {
        this.m_xa = m_xa;
    }

    /**
     * @return the m_msgIdPrefix
     */
    public String getMsgIdPrefix() {
        // Returns null if the prefix was never set.
        return m_msgIdPrefix;
    }

    /**
     * @param m_msgIdPrefix
     *            the m_msgIdPrefix to set
     */
    public void setMsgIdPrefix(String m_msgIdPrefix) {
        this.m_msgIdPrefix = m_msgIdPrefix;
    }
}
