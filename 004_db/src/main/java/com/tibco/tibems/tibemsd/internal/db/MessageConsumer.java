package com.tibco.tibems.tibemsd.internal.db;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Message consumer object for store
 */
public class MessageConsumer {

	/**
	 * Consumer ID
	 */
	private long m_consumerId;

	/**
	 * Session ID where this consumer was created
	 */
	private long m_sessId;

	/**
	 * Connection ID where this consumer was created
	 */
	private long m_connId;

	/**
	 * Durable name for this consumer
	 */
	private String m_durableName;

	/**
	 * Subscription name for this consumer
	 */
	private String m_subscriptionName;

	/**
	 * Client ID of the connection where this consumer was created
	 */
	private String m_clientId;

	/**
	 * Zone ID for this consumer
	 */
	private int m_zoneId;

	/**
	 * Selector string for this consumer, if any
	 */
	private String m_selectorString;

	/**
	 * Encoded selector, if any
	 */
	private byte[] m_selectorBytes;

	/**
	 * Selector import map
	 */
	private Map<String, String> m_importSelectorMap = new HashMap<String, String>();

	/**
	 * no-local flag for the consumer
	 */
	private boolean m_noLocal;

	/**
	 * Connection consumer flag
	 */
	private boolean m_connectionConsumer;

	/**
	 * Destination name of the consumer
	 */
	private String m_destination;

	/**
	 * Destination type (Queue or Topic)
	 */
	private byte m_destType;

	/**
	 * Cons msg seqno
	 */
	private long m_consumerMsgSeqno;

	/*
	 * Store Id
	 */
	private Long m_storeId;
	
	/*
	 * Multicast flag
	 */
	private boolean m_multicastFlag;
	
	/*
	 * Shared subscription name
	 */
	private String m_sharedSubName;
	
	/*
	 * Shared subscription durable flag
	 */
	private boolean m_sharedDurableFlag;
	
	/*
	 * Shared subscription id
	 */
	private long m_sharedSubId;
	
	/*
	 * Created timestamp
	 */
	private long m_created;

	/**
	 * Boxed field: this returns null until setStoreId is called.
	 */
	public Long getStoreId() {
		return m_storeId;
	}

	/**
	 * The parameter shadows the field, so this. is required; without it the field would never
	 * change.
	 */
	public void setStoreId(Long m_storeId) {
		this.m_storeId = m_storeId;
	}

	public long getConsumerId() {
		return m_consumerId;
	}

	public void setConsumerId(long consumerId) {
		this.m_consumerId = consumerId;
	}

	public long getSessId() {
		return m_sessId;
	}

	public void setSessId(long sessId) {
		this.m_sessId = sessId;
	}

	public long getConnId() {
		return m_connId;
	}

	public void setConnId(long connId) {
		this.m_connId = connId;
	}

	public String getDurableName() {
		return m_durableName;
	}

	public void setDurableName(String durableName) {
		this.m_durableName = durableName;
	}

	public String getSubscriptionName() {
		return m_subscriptionName;
	}

	public void setSubscriptionName(String subscriptionName) {
		this.m_subscriptionName = subscriptionName;
	}

	public String getClientId() {
		return m_clientId;
	}

	public void setClientId(String clientId) {
		this.m_clientId = clientId;
	}

	/**
	 * Held as int here, while Message keeps its zone ID as long.
	 */
	public int getZoneId() {
		return m_zoneId;
	}

	public void setZoneId(int zoneId) {
		this.m_zoneId = zoneId;
	}

	public String getSelectorString() {
		return m_selectorString;
	}

	public void setSelectorString(String selectorString) {
		this.m_selectorString = selectorString;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getSelectorBytes() {
		return m_selectorBytes;
	}

	public void setSelectorBytes(byte[] selectorBytes) {
		this.m_selectorBytes = selectorBytes;
	}

	/**
	 * Returns the live map, empty by default; setImportSelectorMap may replace it, including with
	 * null.
	 */
	public Map<String, String> getImportSelectorMap() {
		return m_importSelectorMap;
	}

	public void setImportSelectorMap(Map<String, String> importSelectorMap) {
		this.m_importSelectorMap = importSelectorMap;
	}

	public boolean getNoLocal() {
		return m_noLocal;
	}

	public void setNoLocal(boolean noLocal) {
		this.m_noLocal = noLocal;
	}

	public boolean getConnectionConsumer() {
		return m_connectionConsumer;
	}

	public void setConnectionConsumer(boolean connectionConsumer) {
		this.m_connectionConsumer = connectionConsumer;
	}

	public String getDestination() {
		return m_destination;
	}

	public void setDestination(String destination) {
		this.m_destination = destination;
	}

	public byte getDestType() {
		return m_destType;
	}

	public void setDestType(byte destType) {
		this.m_destType = destType;
	}

	/**
	 * Accessor names spell SeqNo while the field spells Seqno, so search for both when renaming.
	 */
	public long getConsumerMsgSeqNo() {
		return m_consumerMsgSeqno;
	}

	public void setConsumerMsgSeqNo(long consumerMsgSeqno) {
		this.m_consumerMsgSeqno = consumerMsgSeqno;
	}

	public boolean getMulticastFlag() {
		return m_multicastFlag;
	}

	public void setMulticastFlag(boolean mcastFlag) {
		this.m_multicastFlag = mcastFlag;
	}

	public void setSharedSubName(String sub_name) {
		this.m_sharedSubName = sub_name;
	}

	public String getSharedSubName() {
		return m_sharedSubName;
	}

	/**
	 * A null flag is stored as false, so an absent value reads as non-durable.
	 */
	public void setSharedDurableFlag(Boolean durable_flag) {
		this.m_sharedDurableFlag = (durable_flag == null) ? false : durable_flag;
	}

	public boolean getSharedDurableFlag() {
		return m_sharedDurableFlag;
	}

	/**
	 * A null ID is stored as 0, so it cannot be told apart from a real 0.
	 */
	public void setSharedSubId(Long sub_id) {
		this.m_sharedSubId = (sub_id == null) ? 0: sub_id;
	}

	public long getSharedSubId() {
		return m_sharedSubId;
	}

	/**
	 * A null creation time is stored as 0.
	 */
	public void setCreated(Long create_time) {
		this.m_created = (create_time == null) ? 0 : create_time;
	}

	public long getCreated() {
		return m_created;
	}

}
