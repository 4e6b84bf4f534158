/*
 * Mutable holder for the values of one acknowledgement: its id, consumer id, sequence number,
 * discard flag, and transaction, session and connection ids. Each value has a getter and setter
 * pair that stores and returns it unchanged, with no validation. Until a setter is called, every
 * long reads as zero and the flag reads as false.
 */
package com.tibco.tibems.tibemsd.internal.db;

public class AckRecord {

    private long m_id;

    private long m_consId;

    private long m_seqno;

    /**
     * The getter for this flag is getDiscardAckFlag, with a get prefix like the other accessors
     * rather than an is prefix.
     */
    private boolean m_discardAckFlag;

    private long m_txnId;

    private long m_sessId;

    private long m_connId;

    public void setId(long id) {
        this.m_id = id;
    }

    public long getId() {
        return this.m_id;
    }

    public void setConsumerId(long consId) {
        this.m_consId = consId;
    }

    public long getConsumerId() {
        return this.m_consId;
    }

    public void setSeqno(long seqno) {
        this.m_seqno = seqno;
    }

    public long getSeqno() {
        return this.m_seqno;
    }

    public void setDiscardAckFlag(boolean discardAckFlag) {
        this.m_discardAckFlag = discardAckFlag;
    }

    public boolean getDiscardAckFlag() {
        return this.m_discardAckFlag;
    }

    public void setTxnId(long txnId) {
        this.m_txnId = txnId;
    }

    public long getTxnId() {
        return this.m_txnId;
    }

    public void setSessId(long sessId) {
        this.m_sessId = sessId;
    }

    public long getSessId() {
        return this.m_sessId;
    }

    public void setConnId(long connId) {
        this.m_connId = connId;
    }

    public long getConnId() {
        return this.m_connId;
    }
}
