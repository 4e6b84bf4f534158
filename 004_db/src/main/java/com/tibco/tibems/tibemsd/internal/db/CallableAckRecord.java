/*
 * Moves values between plain public fields and an AckRecord. createAckRec puts a new AckRecord in
 * out_ackrec. Each setX method copies its public field into the AckRecord held in in_ackrec, and
 * each getX method copies that record's value back into the field. in_ackrec must hold an
 * AckRecord before any setX or getX call, or the cast throws. call does nothing and returns null.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.concurrent.Callable;

public class CallableAckRecord implements Callable<Void> {

    public long id;

    public long consId;

    public long seqno;

    public boolean discardAckFlag;

    public long txnId;

    public long sessId;

    public long connId;

    /**
     * Only createAckRec writes this field; the accessor methods all work on in_ackrec instead.
     */
    public Object out_ackrec; // holds an AckRecord

    public Object in_ackrec; // holds an AckRecord

    public String in_method_to_invoke;

    public Void call() throws Exception {
        return null;
    }

    public void createAckRec() {
        out_ackrec = new AckRecord();
    }

    public void setId() {
        ((AckRecord) in_ackrec).setId(id);
    }

    /**
     * Getters return void, so the value is left in the public field id for the caller to read.
     */
    public void getId() {
        id = ((AckRecord) in_ackrec).getId();
    }

    public void setConsId() {
        ((AckRecord) in_ackrec).setConsumerId(consId);
    }

    public void getConsId() {
        consId = ((AckRecord) in_ackrec).getConsumerId();
    }

    public void setSeqno() {
        ((AckRecord) in_ackrec).setSeqno(seqno);
    }

    public void getSeqno() {
        seqno = ((AckRecord) in_ackrec).getSeqno();
    }

    public void setDiscardAckFlag() {
        ((AckRecord) in_ackrec).setDiscardAckFlag(discardAckFlag);
    }

    /**
     * The flag is copied into discardAckFlag; the other getters follow the same pattern for their
     * own fields.
     */
    public void getDiscardAckFlag() {
        discardAckFlag = ((AckRecord) in_ackrec).getDiscardAckFlag();
    }

    public void setTxnId() {
        ((AckRecord) in_ackrec).setTxnId(txnId);
    }

    public void getTxnId() {
        txnId = ((AckRecord) in_ackrec).getTxnId();
    }

    public void setSessId() {
        ((AckRecord) in_ackrec).setSessId(sessId);
    }

    public void getSessId() {
        sessId = ((AckRecord) in_ackrec).getSessId();
    }

    public void setConnId() {
        ((AckRecord) in_ackrec).setConnId(connId);
    }

    public void getConnId() {
        connId = ((AckRecord) in_ackrec).getConnId();
    }
}
