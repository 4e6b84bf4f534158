package com.tibco.tibems.tibemsd.internal.db;

import java.util.concurrent.Callable;

/**
 * The Class CallableTxnRecord.
 */
public class CallableTxnRecord implements Callable<Void> {
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	public Void call() throws Exception {
		return null;
		
	}
	
	/**
	 * These fields are the argument and result slots. Each setX copies its field into the
	 * TxnRecord held in in_txnrec, and each getX copies the record's value back into the field.
	 */
	public long sessId;
	public long txnId;
	public long recordId;
	public long id;
	public long txnState;
	public byte  xid[] = null;
	public Object in_txnrec;
	public Object out_txnrec;
	
	/**
	 * Creates the txn record.
	 */
	public void createTxnRecord() {
		// The new record goes to out_txnrec, not in_txnrec. The accessors only read in_txnrec, so
		// the caller has to move the record across before using them.
		TxnRecord tr = new TxnRecord();
		out_txnrec = tr;		
	}
	
	/**
	 * Sets the sess id.
	 */
	public void setSessId() {
		TxnRecord tr = (TxnRecord)in_txnrec;	
		tr.setSessId(sessId);
	}
	
	/**
	 * Gets the sess id.
	 */
	public void getSessId() {
		TxnRecord tr = (TxnRecord)in_txnrec;
		sessId = tr.getSessId();
	}
	
	/**
	 * Sets the txn id.
	 */
	public void setTxnId() {
		TxnRecord tr = (TxnRecord)in_txnrec;
		tr.setTxnId(txnId);
	}
	
	/**
	 * Gets the txn id.
	 */
	public void getTxnId() {
		TxnRecord tr = (TxnRecord)in_txnrec;
		txnId = tr.getTxnId(); 
	}
	
	/**
	 * Sets the id.
	 */
	public void setId() {
		TxnRecord tr = (TxnRecord)in_txnrec;
		tr.setId(id);
	}
	
	/**
	 * Gets the id.
	 */
	public void getId() {
		TxnRecord tr = (TxnRecord)in_txnrec;
		id = tr.getId();
	}
	
	/**
	 * Sets the txn state.
	 */
	public void setTxnState() {
		TxnRecord tr = (TxnRecord)in_txnrec;
		// txnState is kept as a long but stored as an int. Only the low 32 bits survive, so
		// 4294967297 is stored as 1.
		tr.setTxnState((int)txnState);
	}
	
	/**
	 * Gets the txn state.
	 */
	public void getTxnState() {
		TxnRecord tr = (TxnRecord)in_txnrec;
		txnState = tr.getTxnState();
	}
	
	/**
	 * Sets the xid.
	 */
	public void setXid() {
		TxnRecord tr = (TxnRecord)in_txnrec;
		tr.setXID(xid);
	}
	
	/**
	 * Gets the xid.
	 */
	public void getXid() {
		TxnRecord tr = (TxnRecord)in_txnrec;
		byte xid_bytes[] = tr.getXID();
		
		// A null XID leaves xid as it was. Otherwise xid gets a fresh array holding a copy of the
		// returned bytes.
		if(xid_bytes != null) {
			xid = new byte[xid_bytes.length];
			System.arraycopy(xid_bytes, 0 , xid, 0, xid_bytes.length);
		}
	}
	
	/**
	 * Sets the record id.
	 */
	public void setRecordId() {
		TxnRecord tr = (TxnRecord)in_txnrec;
		tr.setRecordId(recordId);
	}
	
	/**
	 * Gets the record id.
	 */
	public void getRecordId() {
		TxnRecord tr = (TxnRecord)in_txnrec;
		recordId = tr.getRecordId();
	}
}
