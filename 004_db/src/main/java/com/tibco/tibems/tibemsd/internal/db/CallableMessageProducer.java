package com.tibco.tibems.tibemsd.internal.db;

import java.util.concurrent.Callable;

/**
 * in_prod must hold a MessageProducer before any getter or setter runs, or the cast throws. call()
 * does nothing.
 */
public class CallableMessageProducer implements Callable<Void>{

	public long producerId;
	public long sessId, connId;
	public String destination;
	public long destType;
	public long storeId;

	public Object out_prod;
	public Object in_prod;

	//
	// For MessageProducer
	//

	// in_prod holds the MessageProducer the getters and setters work on,
	// out_prod receives a newly created MessageProducer.
	// The values for all the other properties are stored in the fields above

	public CallableMessageProducer() {}
	
	@Override
	public Void call() {
		return null;
	}
	
	/**
	 * Create a MessageProducer record.
	 */
	public void createProducer()
	{
		// Only out_prod is replaced. The setters keep targeting in_prod until the caller assigns
		// the new record.
		out_prod = new MessageProducer();
	}

	//
	// Setters copy a field into in_prod,
	// getters copy the value from in_prod into its field
	//

	public void setProducerId()
	{
		((MessageProducer) in_prod).setProducerId(producerId);
	}

	public void getProducerId()
	{
		producerId = ((MessageProducer) in_prod).getProducerId();
	}

	public void setConnId()
	{
		((MessageProducer) in_prod).setConnId(connId);
	}

	public void getConnId()
	{
		connId = ((MessageProducer) in_prod).getConnId();
	}

	public void setSessId()
	{
		((MessageProducer) in_prod).setSessId(sessId);
	}

	public void getSessId()
	{
		sessId = ((MessageProducer) in_prod).getSessId();
	}

	public void setDestination()
	{
		((MessageProducer) in_prod).setDestination(destination);
	}

	public void getDestination()
	{
		destination = ((MessageProducer) in_prod).getDestination();
	}

	/**
	 * Narrowed to byte, so values outside -128..127 lose their high bits; 256 becomes 0.
	 */
	public void setDestType()
	{
		((MessageProducer) in_prod).setDestType((byte)destType);
	}

	public void getDestType()
	{
		destType = ((MessageProducer) in_prod).getDestType();
	}

	public void setStoreId()
	{
		((MessageProducer) in_prod).setStoreId(storeId);
	}

	public void getStoreId()
	{
		storeId = ((MessageProducer) in_prod).getStoreId();
	}
}
