/*
 * Mirrors one MessageConsumer through public fields: the caller places the consumer in in_msgcons
 * and calls a named setter to push a field into it, or a getter to pull its value back into the
 * field. The accessors take no arguments and return nothing, so the fields are the only channel.
 * Each accessor casts in_msgcons, failing with NullPointerException when it is null and
 * ClassCastException for another type. createConsumer puts a fresh MessageConsumer in out_msgcons,
 * not in_msgcons, and call() does nothing.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.Map;
import java.util.concurrent.Callable;

public class CallableMessageConsumer implements Callable<Void> {

	/**
	 * Numeric ids are held as long; zoneId and destType are narrowed when written back, while the
	 * others pass through whole.
	 */
	public long consumerId;
	public long sessId, connId;
	public String durableName;
	public String subscriptionName;
	public String clientId;
	public long zoneId;
	public String selectorString;
	public byte[] selectorBytes;
	public Object importSelectorMap;
	public boolean noLocal;
	public boolean connectionConsumer;
	public String destination;
	public long destType;
	public long consumerMsgSeqno;
	public long storeId;
	public boolean multicastFlag;
	public String sharedSubName;
	public boolean sharedDurableFlag;
	public long sharedSubId;
	public long created;
	/**
	 * out_msgcons is written only by createConsumer, and the accessors never read it.
	 */
	public Object out_msgcons;
	public Object in_msgcons;

	//
	// For MessageConsumer
	//

	// in_msgcons holds the MessageConsumer the getters and setters work on,
	// out_msgcons receives a newly created MessageConsumer.
	// The values for all the other properties are stored in the fields above

	public CallableMessageConsumer() {}

	/**
	 * Returns null and leaves every field unchanged.
	 */
	@Override
	public Void call() throws Exception {
		return null;
	}
	
	/**
	 * Create a message consumer record.
	 */
	public void createConsumer()
	{
		// A consumer built here must be moved into in_msgcons before the setters can fill it.
		out_msgcons = new MessageConsumer();
	}

	//
	// Setters copy a field into in_msgcons,
	// getters copy the value from in_msgcons into its field
	//

	public void setConsumerId()
	{
		 ((MessageConsumer) in_msgcons).setConsumerId(consumerId);
	}
	
	public void getConsumerId()
	{
		 consumerId = ((MessageConsumer) in_msgcons).getConsumerId();
	}

	public void setConnId()
	{
		((MessageConsumer) in_msgcons).setConnId(connId);
	}
	
	public void getConnId()
	{
		connId = ((MessageConsumer) in_msgcons).getConnId();
	}

	public void setSessId()
	{
		((MessageConsumer) in_msgcons).setSessId(sessId);
	}

	public void getSessId()
	{
		sessId = ((MessageConsumer) in_msgcons).getSessId();
	}

	public void setDurableName()
	{
		((MessageConsumer) in_msgcons).setDurableName(durableName);
	}

	public void getDurableName()
	{
		durableName = ((MessageConsumer) in_msgcons).getDurableName();
	}

	public void setSubscriptionName()
	{
		((MessageConsumer) in_msgcons).setSubscriptionName(subscriptionName);
	}

	public void getSubscriptionName()
	{
		subscriptionName = ((MessageConsumer) in_msgcons).getSubscriptionName();
	}

	public void setClientId()
	{
		((MessageConsumer) in_msgcons).setClientId(clientId);
	}

	public void getClientId()
	{
		clientId = ((MessageConsumer) in_msgcons).getClientId();
	}

	/**
	 * The (int) cast keeps only the low 32 bits: a zoneId of 4294967301 (2^32 + 5) is written as
	 * 5.
	 */
	public void setZoneId()
	{
		((MessageConsumer) in_msgcons).setZoneId((int)zoneId);
	}

	public void getZoneId()
	{
		zoneId = ((MessageConsumer) in_msgcons).getZoneId();
	}

	public void setSelectorString()
	{
		((MessageConsumer) in_msgcons).setSelectorString(selectorString);
	}

	public void getSelectorString()
	{
		selectorString = ((MessageConsumer) in_msgcons).getSelectorString();
	}

	public void setSelectorBytes()
	{
		((MessageConsumer) in_msgcons).setSelectorBytes(selectorBytes);
	}

	public void getSelectorBytes()
	{
		selectorBytes = ((MessageConsumer) in_msgcons).getSelectorBytes();
	}

	/**
	 * Only the Map type is checked at run time; keys and values are not verified to be strings
	 * until they are used.
	 */
	@SuppressWarnings("unchecked")
	public void setImportSelectorMap()
	{
		((MessageConsumer) in_msgcons).setImportSelectorMap((Map<String, String>)importSelectorMap);
	}

	public void getImportSelectorMap()
	{
		importSelectorMap = ((MessageConsumer) in_msgcons).getImportSelectorMap();
	}

	public void setNoLocal()
	{
		((MessageConsumer) in_msgcons).setNoLocal(noLocal);
	}

	public void getNoLocal()
	{
		noLocal = ((MessageConsumer) in_msgcons).getNoLocal();
	}

	public void setConnectionConsumer()
	{
		((MessageConsumer) in_msgcons).setConnectionConsumer(connectionConsumer);
	}

	public void getConnectionConsumer()
	{
		connectionConsumer = ((MessageConsumer) in_msgcons).getConnectionConsumer();
	}

	public void setDestination()
	{
		((MessageConsumer) in_msgcons).setDestination(destination);
	}

	public void getDestination()
	{
		destination = ((MessageConsumer) in_msgcons).getDestination();
	}

	/**
	 * The (byte) cast keeps the low 8 bits, so a destType of 257 is written as 1.
	 */
	public void setDestType()
	{
		((MessageConsumer) in_msgcons).setDestType((byte)destType);
	}

	public void getDestType()
	{
		destType = ((MessageConsumer) in_msgcons).getDestType();
	}

	public void setConsumerMsgSeqNo()
	{
		((MessageConsumer) in_msgcons).setConsumerMsgSeqNo(consumerMsgSeqno);
	}

	public void getConsumerMsgSeqNo()
	{
		consumerMsgSeqno = ((MessageConsumer) in_msgcons).getConsumerMsgSeqNo();
	}

	public void setStoreId()
	{
		((MessageConsumer) in_msgcons).setStoreId(storeId);
	}

	public void getStoreId()
	{
		storeId = ((MessageConsumer) in_msgcons).getStoreId();
	}
	
	public void setMulticastFlag()
	{
		((MessageConsumer) in_msgcons).setMulticastFlag(multicastFlag);
	}

	public void getMulticastFlag()
	{
		multicastFlag = ((MessageConsumer) in_msgcons).getMulticastFlag();
	}
	
	public void setSharedSubName()
	{
		((MessageConsumer) in_msgcons).setSharedSubName(sharedSubName);
	}

	public void getSharedSubName()
	{
		sharedSubName = ((MessageConsumer) in_msgcons).getSharedSubName();
	}
	
	public void setSharedDurableFlag()
	{
		((MessageConsumer) in_msgcons).setSharedDurableFlag(sharedDurableFlag);
	}

	public void getSharedDurableFlag()
	{
		sharedDurableFlag = ((MessageConsumer) in_msgcons).getSharedDurableFlag();
	}
	
	public void setSharedSubId()
	{
		((MessageConsumer) in_msgcons).setSharedSubId(sharedSubId);
	}

	public void getSharedSubId()
	{
		sharedSubId = ((MessageConsumer) in_msgcons).getSharedSubId();
	}
	
	public void setCreated()
	{
		((MessageConsumer) in_msgcons).setCreated(created);
	}

	public void getCreated()
	{
		created = ((MessageConsumer) in_msgcons).getCreated();
	}
}
