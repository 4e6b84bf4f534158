package com.tibco.tibems.tibemsd.internal.db;

import com.tibco.tibems.tibemsd.internal.BufHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Class CallableValidMsgsRecord.
 */
public class CallableValidMsgsRecord implements Callable<Void> {

	/**
	 * call() only creates the record. Every accessor works on whatever ValidMsgsRecord is held in
	 * validmsgsrecord, such as the one call() stores there.
	 */
	public Object validmsgsrecord;
	public Object noHoldMsgs = null;
	public Object holdMsgs = null;
	public Object heldMsgs = null;
	public long activeHiSeq;
	public long id;
	public Object bufHandle;

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	public Void call() throws Exception {
		ValidMsgsRecord vmr = new ValidMsgsRecord();
		validmsgsrecord = vmr;
		return null;
	}
	
	/**
	 * Sets the no hold msgs.
	 */
	@SuppressWarnings("unchecked")
	public void setNoHoldMsgs() {
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		// The no-hold list is cast to List. The hold and held lists are cast to ArrayList, so any
		// other List type makes those setters throw ClassCastException.
		vmr.setNoHoldMsgs((List) noHoldMsgs);		
	}
	
	/**
	 * Gets the no hold msgs.
	 */
	public void getNoHoldMsgs() {
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		noHoldMsgs = vmr.getNoHoldMsgs();
		
		// An empty list is reported as null, so callers test for null rather than for size zero.
		if(((List<Object>)noHoldMsgs).size() == 0)
			noHoldMsgs = null;		
	}
	
	/**
	 * Sets the hold msgs.
	 */
	@SuppressWarnings("unchecked")
	public void setHoldMsgs() {
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		vmr.setHoldMsgs((ArrayList) holdMsgs);
	}
	
	/**
	 * Gets the hold msgs.
	 */
	public void getHoldMsgs() {
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		holdMsgs = vmr.getHoldMsgs();
		if(((List<Object>)holdMsgs).size() == 0)
			holdMsgs = null;
	}
	
	/**
	 * Sets the held msgs.
	 */
	@SuppressWarnings("unchecked")
	public void setHeldMsgs() {
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		vmr.setHeldMsgs((ArrayList) heldMsgs);
	}
	
	/**
	 * Gets the held msgs.
	 */
	public void getHeldMsgs() {
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		heldMsgs = vmr.getHeldMsgs();
		if(((List<Object>)heldMsgs).size() == 0)
			heldMsgs = null;
	}
	
	/**
	 * Sets the active hi seq.
	 */
	public void setActiveHiSeq() {
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		vmr.setActiveHiSeq(activeHiSeq);		
	}
	
	/**
	 * Gets the active hi seq.
	 */
	public void getActiveHiSeq() {
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		activeHiSeq = vmr.getActiveHiSeq();
	}
	
	/**
	 * Sets the id.
	 */
	public void setId() {
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		vmr.setId(id);
	}
	
	/**
	 * Gets the id.
	 */
	public void getId() {
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		id = vmr.getId();
	}
	
	/**
	 * Gets the buf handle.
	 */
	public void getBufHandle(){
		
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		bufHandle = vmr.getBufHandle();
	}
	
	/**
	 * Sets the buf handle.
	 */
	public void setBufHandle(){
		
		ValidMsgsRecord vmr = (ValidMsgsRecord)validmsgsrecord;
		// bufHandle must hold a BufHandle or null. Any other type throws ClassCastException.
		vmr.setBufHandle((BufHandle)bufHandle);
	}	
}
