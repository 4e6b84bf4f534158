/*
 * Holds one stored message as a plain record: header values, routing and zone data, transaction
 * and producer IDs, property and suppressed-consumer data in both decoded-list and encoded-byte
 * form, a body held as bytes, text or a map entry, and a buffer handle. The long constructor fills
 * the headers, routing data, size and the two encoded arrays. The decoded lists, body, buffer
 * handle and deleted flag are set only through setters. Getters and setters pass lists, arrays and
 * objects by reference, so anyone holding a returned list or array shares it with this object.
 */
package com.tibco.tibems.tibemsd.internal.db;

import com.tibco.tibems.tibemsd.internal.BufHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Message in store
 */
public class Message {
	
	/**
	 * Store ID
	 */
	private long m_storeId;
	

	/**
	 * Sequence number
	 */
	private long m_seqno;	
	
	private byte m_type;

    private byte m_priority;

    private byte m_deliveryMode;

    private byte m_redelivered;

    /**
     * Stored as a primitive; a null count passed to the constructor or to setDeliveryCount becomes
     * 0.
     */
    private int m_deliveryCount;
    
    private String m_destination;
    
    private long m_expiration;

    private long m_timestamp;
    
    /**
     * Zero when the constructor or setDeliveryTime receives null.
     */
    private long m_deliveryTime;

    private String m_replyTo;
    
    private String m_userType;
    
    private String m_msgId;

    private String m_correlationId;
    
    private boolean m_compressed;

    private long m_clientFlags;

    private String m_encoding;

    /**
     * Starts as an empty list, so getOptHeaders returns a list rather than null until
     * setOptHeaders replaces it.
     */
    private List<TypedField> m_optionalHeaders = new ArrayList<TypedField>();

    private List<MessageProperty> m_messageProperties = new ArrayList<MessageProperty>();

    private long m_txnId;

    /**
     * Kept apart from m_encodedSuppressConsIds: the constructor stores only the encoded bytes and
     * leaves this list empty, so this class does not keep the two in step.
     */
    private List<Long> m_suppressConsIds = new ArrayList<Long>();

    private long m_zoneId;

    private String m_routeSrc;

    private long m_routeSeqno;

    private long m_routeConsId;

    private long m_producerId;
    
    /**
     * False until setDeleted is called; neither constructor changes it.
     */
    private boolean m_deleted = false;
    
    private long m_size;

    private byte m_destinationType;

    private byte m_replyToType;

    /**
     * The body fields m_bodyBytes, m_bodyText and m_bodyMap are independent: no constructor sets
     * them, and no code here clears one when another is set.
     */
    private byte[] m_bodyBytes;
    
    // Body text
    private String m_bodyText;
    
    // Body map
    private MapEntry m_bodyMap = null;
    
	/**
	 * Leaves numeric fields at 0, booleans false, strings, arrays, body and buffer handle null,
	 * and the three lists empty.
	 */
	public Message() {
		
	}

    /**
     * Copies each argument into its field. deliveryCount and deliveryTime may be null and then
     * become 0, while the two byte arrays are kept by reference, not copied.
     */
    public Message(long storeId, 
    		long seqno, 
    		long size, 
   			byte type, byte priority, byte deliveryMode, byte redelivered,
            Integer deliveryCount, String destination, long expiration,
            long timestamp, Long deliveryTime, String replyTo, String userType,
            String msgId, String correlationId, boolean compressed,
            long clientFlags, String encoding, long txnId, long zoneId,
            String routeSrc, long routeSeqno, long routeConsId,
            long producerId, byte destinationType, byte replyToType,
            byte[] encodedProperties, byte[] encodedSuppressConsIds) {
        super();

       	this.m_storeId = storeId;
    	this.m_seqno = seqno;
        this.m_type = type;
        this.m_priority = priority;
        this.m_deliveryMode = deliveryMode;
        this.m_redelivered = redelivered;
        // Example: null gives 0, and Integer 3 unboxes to 3.
        this.m_deliveryCount = (deliveryCount == null) ? 0 : deliveryCount;
        this.m_destination = destination;
        this.m_expiration = expiration;
        this.m_timestamp = timestamp;
        this.m_deliveryTime = (deliveryTime == null) ? 0 : deliveryTime;
        this.m_replyTo = replyTo;
        this.m_userType = userType;
        this.m_msgId = msgId;
        this.m_correlationId = correlationId;
        this.m_compressed = compressed;
        this.m_clientFlags = clientFlags;
        this.m_encoding = encoding;
        this.m_txnId = txnId;
        this.m_zoneId = zoneId;
        this.m_routeSrc = routeSrc;
        this.m_routeSeqno = routeSeqno;
        this.m_routeConsId = routeConsId;
        this.m_producerId = producerId;
        this.m_destinationType = destinationType;
        this.m_replyToType = replyToType;
        this.m_encodedProperties  = encodedProperties;
        this.m_encodedSuppressConsIds = encodedSuppressConsIds;     
        this.m_size = size;
    }

    /**
     * Declared after the constructor, but like any field initialiser it is set to null before the
     * constructor body runs.
     */
    private BufHandle m_bufHandle = null;

	/**
	 * @return the m_storeId
	 */
	public Long getStoreId() {
		return m_storeId;
	}

	/**
	 * @param storeId the m_storeId to set
	 */
	public void setStoreId(Long storeId) {
		this.m_storeId = storeId;
	}

	/**
	 * @return the m_seqno
	 */
	public long getSeqno() {
		return m_seqno;
	}

	/**
	 * @param seqno the m_seqno to set
	 */
	public void setSeqno(long seqno) {
		this.m_seqno = seqno;
	}

	public byte getType() {
		return m_type;
	}

	public void setType(byte type) {
		this.m_type = type;
	}

	public byte getPriority() {
		return m_priority;
	}

	public void setPriority(byte priority) {
		this.m_priority = priority;
	}

	public byte getDeliveryMode() {
		return m_deliveryMode;
	}

	public void setDeliveryMode(byte deliveryMode) {
		this.m_deliveryMode = deliveryMode;
	}

	public byte getRedelivered() {
		return m_redelivered;
	}

	public void setRedelivered(byte redelivered) {
		this.m_redelivered = redelivered;
	}

	public int getDeliveryCount() {
		return m_deliveryCount;
	}

	public void setDeliveryCount(Integer deliveryCount) {
		this.m_deliveryCount = (deliveryCount == null) ? 0 : deliveryCount;
	}

	public String getDestination() {
		return m_destination;
	}

	public void setDestination(String destination) {
		this.m_destination = destination;
	}

	public long getExpiration() {
		return m_expiration;
	}

	public void setExpiration(long expiration) {
		this.m_expiration = expiration;
	}

	public long getTimestamp() {
		return m_timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.m_timestamp = timestamp;
	}

	public long getDeliveryTime() {
		return m_deliveryTime;
	}

	public void setDeliveryTime(Long deliveryTime) {
		this.m_deliveryTime = (deliveryTime == null) ? 0 : deliveryTime;
	}

	public String getReplyTo() {
		return m_replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.m_replyTo = replyTo;
	}

	public String getUserType() {
		return m_userType;
	}

	public void setUserType(String userType) {
		this.m_userType = userType;
	}

	public String getMsgId() {
		return m_msgId;
	}

	public void setMsgId(String msgId) {
		this.m_msgId = msgId;
	}

	public String getCorrelationId() {
		return m_correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.m_correlationId = correlationId;
	}

	public boolean isCompressed() {
		return m_compressed;
	}

	public void setCompressed(boolean compressed) {
		this.m_compressed = compressed;
	}

	public long getClientFlags() {
		return m_clientFlags;
	}

	public void setClientFlags(long clientFlags) {
		this.m_clientFlags = clientFlags;
	}

	public String getEncoding() {
		return m_encoding;
	}

	public void setEncoding(String encoding) {
		this.m_encoding = encoding;
	}

	/**
	 * Returns the live list, so adding to it changes this message's headers directly.
	 */
	public List<TypedField> getOptHeaders() {
		return m_optionalHeaders;
	}

	/**
	 * Replaces the list by reference; passing null makes getOptHeaders return null afterwards.
	 */
	public void setOptHeaders(List<TypedField> optHeaders) {
		this.m_optionalHeaders = optHeaders;
	}

	public List<MessageProperty> getMessageProperties() {
		return m_messageProperties;
	}

	/**
	 * Same reference rule as setOptHeaders: the caller's list becomes this message's list.
	 */
	public void setMessageProperties(List<MessageProperty> properties) {
		this.m_messageProperties = properties;
	}

	public long getTxnId() {
		return m_txnId;
	}

	public void setTxnId(long txnId) {
		this.m_txnId = txnId;
	}

	/**
	 * @return the m_suppressConsIds
	 */
	public List<Long> getSuppressedConsIds() {
		// Returns the live list; it stays empty unless a caller fills it or replaces it with
		// setSuppressedConsIds.
		return m_suppressConsIds;
	}

	/**
	 * @param suppressedConsIds the m_suppressConsIds to set
	 */
	public void setSuppressedConsIds(List<Long> suppressedConsIds) {
		this.m_suppressConsIds = suppressedConsIds;
	}

	/**
	 * @return the m_zoneId
	 */
	public long getZoneId() {
		return m_zoneId;
	}

	/**
	 * @param zoneId the m_zoneId to set
	 */
	public void setZoneId(long zoneId) {
		this.m_zoneId = zoneId;
	}

	/**
	 * @return the m_routeSrc
	 */
	public String getRouteSrc() {
		return m_routeSrc;
	}

	/**
	 * @param routeSrc the m_routeSrc to set
	 */
	public void setRouteSrc(String routeSrc) {
		this.m_routeSrc = routeSrc;
	}

	/**
	 * @return the m_routeSeqno
	 */
	public long getRouteSeqno() {
		return m_routeSeqno;
	}

	/**
	 * @param routeSeqno the m_routeSeqno to set
	 */
	public void setRouteSeqno(long routeSeqno) {
		this.m_routeSeqno = routeSeqno;
	}

	/**
	 * @return the m_routeConsId
	 */
	public long getRouteConsId() {
		return m_routeConsId;
	}

	/**
	 * @param routeConsId the m_routeConsId to set
	 */
	public void setRouteConsId(long routeConsId) {
		this.m_routeConsId = routeConsId;
	}

	/**
	 * @return the m_producerId
	 */
	public long getProducerId() {
		return m_producerId;
	}

	/**
	 * @param producerId the m_producerId to set
	 */
	public void setProducerId(long producerId) {
		this.m_producerId = producerId;
	}

	/**
	 * @return the m_size
	 */
	public long getSize() {
		return m_size;
	}

	/**
	 * @param size the m_size to set
	 */
	public void setSize(long size) {
		this.m_size = size;
	}

	public byte getDestinationType() {
		return m_destinationType;
	}

	public void setDestinationType(byte destinationType) {
		this.m_destinationType = destinationType;
	}

	public byte getReplyToType() {
		return m_replyToType;
	}

	public void setReplyToType(byte replyToType) {
		this.m_replyToType = replyToType;
	}

	/**
	 * Returns the stored array itself, so changes to it change this message's body.
	 */
	public byte[] getBodyBytes() {
		return m_bodyBytes;
	}

	public void setBodyBytes(byte[] bodyBytes) {
		this.m_bodyBytes = bodyBytes;
	}

	/**
	 * @return the m_bodyText
	 */
	public String getBodyText() {
		return m_bodyText;
	}

	/**
	 * @param bodyText the m_bodyText to set
	 */
	public void setBodyText(String bodyText) {
		this.m_bodyText = bodyText;
	}

	/**
	 * @return the m_bodyMap
	 */
	public MapEntry getBodyMap() {
		return m_bodyMap;
	}

	/**
	 * @param bodyMap the m_bodyMap to set
	 */
	public void setBodyMap(MapEntry bodyMap) {
		this.m_bodyMap = bodyMap;
	}
	
	/**
	 * Null unless setBufHandle has been called; no constructor sets it.
	 */
	public BufHandle getBufHandle() {
		return m_bufHandle;
	}
    
	public void setBufHandle(BufHandle bufHandle) {
		this.m_bufHandle = bufHandle;
	}

	/**
	 * @return the m_encodedProperties
	 */
	public byte[] getEncodedProperties() {
		return m_encodedProperties;
	}

	/**
	 * @param encodedProperties the m_encodedProperties to set
	 */
	public void setEncodedProperties(byte[] encodedProperties) {
		this.m_encodedProperties = encodedProperties;
	}

	/**
	 * Public, so code may read or write the array directly as well as through the accessors; both
	 * reach the same field.
	 */
	public byte m_encodedProperties[];

	/**
	 * @return the m_encodedSuppressConsIds
	 */
	public byte[] getEncodedSuppressConsIds() {
		return m_encodedSuppressConsIds;
	}

	/**
	 * @param encodedSuppressConsIds the m_encodedSuppressConsIds to set
	 */
	public void setEncodedSuppressConsIds(byte[] encodedSuppressConsIds) {
		this.m_encodedSuppressConsIds = encodedSuppressConsIds;
	}

	/**
	 * Public like m_encodedProperties; the long constructor sets it from encodedSuppressConsIds.
	 */
	public byte m_encodedSuppressConsIds[];

	/**
	 * Prints only seqno, type and destination, one per line after the "Message:" heading; other
	 * fields and the body are left out.
	 */
	public String toString() {
		return 
			"Message: " + "\n" +
			"       seqno:       " + m_seqno + "\n" +
			"       type:        " + m_type + "\n" +
			"       destination: " + m_destination;
	}

	public boolean isDeleted() {
		return m_deleted;
	}

	/**
	 * Only sets the flag; it clears no list, body or handle.
	 */
	public void setDeleted(boolean deleted) {
		this.m_deleted = deleted;
	}
	
}
