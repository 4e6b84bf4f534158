package com.tibco.tibems.tibemsd.internal.db;

import java.util.concurrent.Callable;

/**
 * in_purgerec must hold a PurgeRecord before any getter or setter runs. createPurgeRec fills only
 * out_purgerec, and call() does nothing.
 */
public class CallablePurgeRec implements Callable<Void> {

	public String destName;
	public long destType;
	public long seqno;
	public long id;
	public Object out_purgerec;
	public Object in_purgerec;

	//
	// For PurgeRec
	//

	// in_purgerec holds the PurgeRecord the getters and setters work on,
	// out_purgerec receives a newly created PurgeRecord.
	// The values for all the other properties are stored in the fields above

	public CallablePurgeRec() {}
	
	@Override
	public Void call() throws Exception {
		return null;
	}
	
	/**
	 * Create a PurgeRec record.
	 */
	public void createPurgeRec()
	{
		out_purgerec = new PurgeRecord();
	}

	//
	// Getters copy a value from in_purgerec into its field,
	// setters copy the field into in_purgerec
	//

	public void getDestName()
	{
		destName = ((PurgeRecord) in_purgerec).getDestName();
	}

	public void setDestName()
	{
		((PurgeRecord) in_purgerec).setDestName(destName);
	}
	
	public void getDestType()
	{
		destType = ((PurgeRecord) in_purgerec).getDestType();
	}

	/**
	 * Narrowed to byte, so a destType of 256 is stored as 0.
	 */
	public void setDestType()
	{
		((PurgeRecord) in_purgerec).setDestType((byte)destType);
	}


	public void getSeqno()
	{
		seqno = ((PurgeRecord) in_purgerec).getSeqno();
	}

	public void setSeqno()
	{
		((PurgeRecord) in_purgerec).setSeqno(seqno);
	}


	public void getId()
	{
		id = ((PurgeRecord) in_purgerec).getId();
	}

	public void setId()
	{
		((PurgeRecord) in_purgerec).setId(id);
	}
}
