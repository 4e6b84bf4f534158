package com.tibco.tibems.tibemsd.internal.db;

import java.util.concurrent.Callable;

/**
 * in_sess must hold a SessionRec before any getter or setter runs, or the cast throws.
 * createSessionRec sets only out_sess, so the caller must assign it to in_sess before the setters
 * act on it. call() does nothing.
 */
public class CallableSessionRec implements Callable<Void> {

	public long ackMode;
	public long connId;
	public String msgIdPrefix;
	public boolean transacted;
	public boolean xa;
	public long sessId;
	public long storeId;
	public Object out_sess;
	public Object in_sess;
	public String in_method_to_invoke;

	//
	// For SessionRec
	//

	// in_sess holds the SessionRec the getters and setters work on,
	// out_sess receives a newly created SessionRec.
	// The values for all the other properties are stored in the fields above

	public CallableSessionRec() {}

	@Override
	public Void call() throws Exception {
		return null;
	}
	
	/**
	 * Create a session record.
	 */
	public void createSessionRec()
	{
		out_sess = new SessionRec();
	}

	//
	// Getters copy a value from in_sess into its field,
	// setters copy the field into in_sess
	//

	public void getAcknowledgeMode()
	{
		ackMode = ((SessionRec) in_sess).getAcknowledgeMode();
	}

	/**
	 * Narrowed to int, so ackMode values beyond int range lose their high bits; 2^32 + 1 becomes
	 * 1.
	 */
	public void setAcknowledgeMode()
	{
		((SessionRec) in_sess).setAcknowledgeMode((int)ackMode);
	}

	public void getConnId()
	{
		connId = ((SessionRec) in_sess).getConnId();
	}

	public void setConnId()
	{
		((SessionRec) in_sess).setConnId(connId);
	}

	public void getMsgIdPrefix()
	{
		msgIdPrefix = ((SessionRec) in_sess).getMsgIdPrefix();
	}
	
	public void setMsgIdPrefix()
	{
		((SessionRec) in_sess).setMsgIdPrefix(msgIdPrefix);
	}

	public void getTransacted()
	{
		transacted = ((SessionRec) in_sess).getTransacted();
	}
	
	public void setTransacted()
	{
		((SessionRec) in_sess).setTransacted(transacted);
	}

	public void getXA()
	{
		xa = ((SessionRec) in_sess).getXA();
	}

	public void setXA()
	{
		((SessionRec) in_sess).setXA(xa);
	}

	public void getSessId()
	{
		sessId = ((SessionRec) in_sess).getSessId();
	}

	public void setSessId()
	{
		((SessionRec) in_sess).setSessId(sessId);
	}

	public void getStoreId()
	{
		storeId = ((SessionRec) in_sess).getStoreId();
	}

	public void setStoreId()
	{
		((SessionRec) in_sess).setStoreId(storeId);
	}
}
