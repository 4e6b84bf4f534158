package com.tibco.tibems.tibemsd.internal.db;

/**
 * 
 * Message producer object for store
 */
public class MessageProducer {

	/**
	 * Producer ID
	 */
	private long m_producerId;
	
	/**
	 * Session ID where this producer was created
	 */
	private long m_sessId;
	
	/**
	 * Connection ID where this producer was created
	 */
	private long m_connId;
	
	/**
	 * Destination name of the Producer
	 */
	private String m_destination;
	
	/**
	 * Destination type (Queue or Topic)
	 */
	private byte m_destType;
	
	/*
	 * Store Id
	 */
	private Long m_storeId;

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

	public long getProducerId() {
		return m_producerId;
	}

	public void setProducerId(long producerId) {
		this.m_producerId = producerId;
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
	
}
