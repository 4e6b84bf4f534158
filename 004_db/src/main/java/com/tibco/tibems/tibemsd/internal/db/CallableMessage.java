/*
 * Wraps one Message as a field-by-field mirror: a caller stores a Message in in_msg, then calls
 * named get methods to copy its values into the public fields, or set methods to push field values
 * back into it. The accessors take no arguments and return nothing, so all data moves through the
 * shared public fields, and a field read after a getter reflects in_msg only as of that call.
 * call() does no work, and createMessageRec is the only method that makes a Message, placing it in
 * out_msg rather than in_msg. Two bulk methods copy most headers in one step each way.
 */
package com.tibco.tibems.tibemsd.internal.db;

import com.tibco.tibems.tibemsd.internal.BufHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class CallableMessage implements Callable<Void> {

	//
	// For Message
	//

	// in_msg holds the Message the getters and setters work on,
	// out_msg receives a newly created Message.
	// The values for all the other properties are stored in the following fields

	public long seqno;
	/**
	 * Byte-sized headers (type, priority, deliveryMode, redelivered, and destinationType and
	 * replyToType below) are held as long but narrowed with a (byte) cast on every set, so only
	 * the low 8 bits survive: a priority of 300 is written as 44.
	 */
	public long type;
	public long priority;
	public long deliveryMode;
	public long redelivered;
	/**
	 * deliveryCount is narrowed with an (int) cast when written back, so values beyond the int
	 * range lose their high bits.
	 */
	public long deliveryCount;
	
	public long timestamp;
	public long deliveryTime;

	/**
	 * Reference fields start null, and setMsgHeadersAndBody treats a null replyTo, msgId,
	 * correlationId, userType or encoding as "leave the Message value unchanged".
	 */
	public String replyTo = null;
	public long replyToType;
	public String userType = null;
	public String msgId = null;
	public String correlationId = null;

	public boolean compressed = false;
	public String encoding = null;
	public byte[] bodyBytes;
	public String bodyText;
	/**
	 * bodyMap, suppressConsIds, optionalHeaders, messageProperties and bufHandle are typed Object
	 * and cast only inside their setters, so a value of the wrong type fails with
	 * ClassCastException at set time, not when the field is assigned.
	 */
	public Object bodyMap = null;

	public long zoneId;
	public String routeSrc;
	public long routeSeqno;
	public long routeConsId;
	
	public long producerId;
	public long expiration;
	public long destinationType;
	public long clientFlags;
	public long txnId;
	public Object suppressConsIds = null;

	public long size;
	public byte[] encodedProperties;
	public byte[] encodedSuppressConsIds;
	public Object optionalHeaders = null;
	public Object messageProperties = null;
	public Object bufHandle;
	public String destination;
	/**
	 * out_msg is written only by createMessageRec, while in_msg is what every accessor casts to
	 * Message, so a null in_msg gives NullPointerException and any other type gives
	 * ClassCastException.
	 */
	public Object out_msg; 
	public Object in_msg;
	public String in_method_to_invoke;
	public long storeId;
	
	public CallableMessage() {}

	/**
	 * Returns null without touching any field; all work happens in the named accessor methods.
	 */
	@Override
	public Void call() throws Exception {
		return null;
	}

	/**
	 * Create a message record.
	 */
	public void createMessageRec()
	{
		// The new Message is not visible to the accessors until the caller moves it from out_msg
		// into in_msg.
		out_msg = new Message();
	}

	//
	// Getters copy a value from in_msg into its field,
	// setters copy the field into in_msg
	//

	public void getStoreId()
	{
		 storeId = ((Message) in_msg).getStoreId();
	}

	public void setStoreId()
	{
		((Message) in_msg).setStoreId(storeId);
	}

	public void getSeqno()
	{
		seqno = ((Message) in_msg).getSeqno();
	}
	public void setSeqno()
	{
		((Message) in_msg).setSeqno(seqno);
	}

	public void getType()
	{
		type = ((Message) in_msg).getType();
	}
	public void setType()
	{
		((Message) in_msg).setType((byte)type);
	}

	public void getPriority()
	{
		priority = ((Message) in_msg).getPriority();
	}

	public void setPriority()
	{
		((Message) in_msg).setPriority((byte) priority);
	}

	public void getDeliveryMode()
	{
		deliveryMode = ((Message) in_msg).getDeliveryMode();
	}

	public void setDeliveryMode()
	{
		((Message) in_msg).setDeliveryMode((byte)deliveryMode);
	}

	public void getDestinationType()
	{
		destinationType = ((Message) in_msg).getDestinationType();
	}

	public void setDestinationType()
	{
		((Message) in_msg).setDestinationType((byte)destinationType);
	}

	public void getReplyToType()
	{
		replyToType = ((Message) in_msg).getReplyToType();
	}

	public void setReplyToType()
	{
		((Message) in_msg).setReplyToType((byte)replyToType);
	}

	public void getRedelivered()
	{
		redelivered = ((Message) in_msg).getRedelivered();
	}

	public void setRedelivered()
	{
		((Message) in_msg).setRedelivered((byte)redelivered);
	}

	public void getDeliveryCount()
	{
		deliveryCount = ((Message) in_msg).getDeliveryCount();
	}

	public void setDeliveryCount()
	{
		((Message) in_msg).setDeliveryCount((int)deliveryCount);
	}

	public void getDestination()
	{
		destination = ((Message) in_msg).getDestination();
	}

	public void setDestination()
	{
		((Message) in_msg).setDestination(destination);
	}

	public void getExpiration()
	{
		expiration = ((Message) in_msg).getExpiration();
	}

	public void setExpiration()
	{
		((Message) in_msg).setExpiration(expiration);
	}

	public void getTimestamp()
	{
		timestamp = ((Message) in_msg).getTimestamp();
	}

	public void setTimestamp()
	{
		((Message) in_msg).setTimestamp(timestamp);
	}

	public void getDeliveryTime()
	{
		deliveryTime = ((Message) in_msg).getDeliveryTime();
	}

	public void setDeliveryTime()
	{
		((Message) in_msg).setDeliveryTime(deliveryTime);
	}

	public void getReplyTo()
	{
		replyTo = ((Message) in_msg).getReplyTo();
	}

	public void setReplyTo()
	{
		((Message) in_msg).setReplyTo(replyTo);
	}

	public void getUserType()
	{
		userType = ((Message) in_msg).getUserType();
	}

	public void setUserType()
	{
		((Message) in_msg).setUserType(userType);
	}

	public void getMsgId()
	{
		msgId = ((Message) in_msg).getMsgId();
	}

	public void setMsgId()
	{
		((Message) in_msg).setMsgId(msgId);
	}

	public void getCorrelationId()
	{
		correlationId = ((Message) in_msg).getCorrelationId();
	}

	public void setCorrelationId()
	{
		((Message) in_msg).setCorrelationId(correlationId);
	}

	public void getCompressed()
	{
		compressed = ((Message) in_msg).isCompressed();
	}

	public void setCompressed()
	{
		((Message) in_msg).setCompressed(compressed);
	}

	public void getClientFlags()
	{
		clientFlags = ((Message) in_msg).getClientFlags();
	}

	public void setClientFlags()
	{
		((Message) in_msg).setClientFlags(clientFlags);
	}

	public void getEncoding()
	{
		encoding = ((Message) in_msg).getEncoding();
	}

	public void setEncoding()
	{
		((Message) in_msg).setEncoding(encoding);
	}

	public void getOptHeaders()
	{
		optionalHeaders = ((Message) in_msg).getOptHeaders();
	}

	/**
	 * The cast is checked only against List at run time because of generic erasure, so a list
	 * holding other element types is accepted here and fails later when an element is used.
	 */
	@SuppressWarnings("unchecked")
    public void setOptHeaders()
	{
		((Message) in_msg).setOptHeaders((List<TypedField>)optionalHeaders);
	}

	public void getMessageProperties()
	{
		messageProperties = ((Message) in_msg).getMessageProperties();
	}

	@SuppressWarnings("unchecked")
    public void setMessageProperties()
	{
		((Message) in_msg).setMessageProperties((List<MessageProperty>)messageProperties);
	}

	public void getTxnId()
	{
		txnId = ((Message) in_msg).getTxnId();
	}

	public void setTxnId()
	{
		((Message) in_msg).setTxnId(txnId);
	}

	public void getSuppressedConsIds()
	{
		suppressConsIds = ((Message) in_msg).getSuppressedConsIds();
	}

	/**
	 * The cast is to ArrayList<Long>, so any other List implementation throws ClassCastException
	 * here, and the element types are not checked.
	 */
	@SuppressWarnings("unchecked")
    public void setSuppressedConsIds()
	{
		((Message) in_msg).setSuppressedConsIds((ArrayList<Long>)suppressConsIds);
	}

	public void getZoneId()
	{
		zoneId = ((Message) in_msg).getZoneId();
	}

	public void setZoneId()
	{
		((Message) in_msg).setZoneId(zoneId);
	}

	public void getRouteSrc()
	{
		routeSrc = ((Message) in_msg).getRouteSrc();
	}

	public void setRouteSrc()
	{
		((Message) in_msg).setRouteSrc(routeSrc);
	}

	public void getRouteSeqno()
	{
		routeSeqno = ((Message) in_msg).getRouteSeqno();
	}

	public void setRouteSeqno()
	{
		((Message) in_msg).setRouteSeqno(routeSeqno);
	}

	public void getRouteConsId()
	{
		routeConsId = ((Message) in_msg).getRouteConsId();
	}

	public void setRouteConsId()
	{
		((Message) in_msg).setRouteConsId(routeConsId);
	}

	public void getProducerId()
	{
		producerId = ((Message) in_msg).getProducerId();
	}

	public void setProducerId()
	{
		((Message) in_msg).setProducerId(producerId);
	}

	public void getSize()
	{
		size = ((Message) in_msg).getSize();
	}

	public void setSize()
	{
		((Message) in_msg).setSize(size);
	}

	public void getBodyBytes()
	{
		bodyBytes = ((Message) in_msg).getBodyBytes();
	}

	public void setBodyBytes()
	{
		((Message) in_msg).setBodyBytes(bodyBytes);
	}

	public void getBodyText()
	{
		bodyText = ((Message) in_msg).getBodyText();
	}

	public void setBodyText()
	{
		((Message) in_msg).setBodyText(bodyText);
	}

	public void getBodyMap()
	{
		bodyMap = ((Message) in_msg).getBodyMap();
	}

	/**
	 * bodyMap must be a MapEntry or null, or the cast throws ClassCastException.
	 */
	public void setBodyMap()
	{
		((Message) in_msg).setBodyMap((MapEntry) bodyMap);
	}

	public void getBufHandle()
	{
		bufHandle = ((Message) in_msg).getBufHandle();
	}

	public void setBufHandle()
	{
		((Message) in_msg).setBufHandle((BufHandle)bufHandle);
	}

	public void getEncodedProperties()
	{
		encodedProperties  = ((Message) in_msg).getEncodedProperties();
	}

	public void setEncodedProperties()
	{
		((Message) in_msg).setEncodedProperties(encodedProperties);
	}

	public void getEncodedSuppressConsIds()
	{
		encodedSuppressConsIds = ((Message) in_msg).getEncodedSuppressConsIds();
	}

	public void setEncodedSuppressConsIds()
	{
		((Message) in_msg).setEncodedSuppressConsIds(encodedSuppressConsIds);
	}

	//
	// Some helpful combinatory setters and getter
	//

	// Extract as much as possible a Message object into this stateful wrapper
	public void getAllHeadersAndProperties()
	{
		// Copies the scalar headers, destination, storeId and the two encoded byte arrays;
		// bodyBytes, bodyText, bodyMap, bufHandle, optionalHeaders, messageProperties and
		// suppressConsIds are not read and keep whatever they held before.
		Message 	me;

		me 		= (Message)
				in_msg;

		seqno = me.getSeqno();
		type = me.getType();
		priority = me.getPriority();
		deliveryMode = me.getDeliveryMode();
		redelivered = me.getRedelivered();
		deliveryCount = me.getDeliveryCount();
		expiration = me.getExpiration();
		timestamp = me.getTimestamp();
		deliveryTime = me.getDeliveryTime();
		replyTo = me.getReplyTo();
		userType = me.getUserType();
		msgId = me.getMsgId();
		correlationId = me.getCorrelationId();
		compressed = me.isCompressed();
		clientFlags = me.getClientFlags();
		encoding = me.getEncoding();
		// Casts in_msg again, which is the same object as me.
		encodedProperties  = ((Message) in_msg).getEncodedProperties();
		txnId = me.getTxnId();
		zoneId = me.getZoneId();
		routeSrc = me.getRouteSrc();
		routeSeqno = me.getRouteSeqno();
		routeConsId = me.getRouteConsId();
		producerId = me.getProducerId();
		size = me.getSize();
		destinationType = me.getDestinationType();
		replyToType = me.getReplyToType();
		destination = me.getDestination();
		storeId = me.getStoreId();
		encodedSuppressConsIds = me.getEncodedSuppressConsIds();
		
		return;
	}

	// Fill the Message object in in_msg from this wrapper
	public void setMsgHeadersAndBody()
	{
		Message 	me;

		me 		= (Message)
				in_msg;

		// The headers from here through producerId are written unconditionally, so zero or default
		// values in these fields overwrite the Message values, with the same byte and int
		// narrowing as the single setters.
		me.setSeqno(seqno);
		me.setType((byte)type);
		me.setPriority((byte)priority);
		me.setDeliveryMode((byte)deliveryMode);
		me.setRedelivered((byte)redelivered);
		me.setDeliveryCount((int)deliveryCount);
		me.setDestinationType((byte)destinationType);
		me.setDestination(destination);
		me.setExpiration((expiration));
		me.setTimestamp(timestamp);
		me.setDeliveryTime(deliveryTime);
		me.setClientFlags(clientFlags);
		me.setTxnId(txnId);
		me.setZoneId(zoneId);
		me.setSize(size);
		me.setProducerId(producerId);

		// replyToType is written only together with a non-null replyTo, so a replyToType set alone
		// has no effect through this method.
		if(replyTo != null) {
			me.setReplyToType((byte)replyToType);
			me.setReplyTo(replyTo);
		}
		if (msgId != null)
		{
			me.setMsgId(msgId);
		}
		if (correlationId != null)
		{
			me.setCorrelationId(correlationId);
		}
		if (userType != null)
		{
			me.setUserType(userType);
		}
		if (encoding != null)
		{
			me.setEncoding(encoding);
		}
		// Only true is pushed: a false compressed field leaves the Message flag as it was, so this
		// method cannot clear it.
		if (compressed)
		{
			me.setCompressed(compressed);
		}
		
		// bufHandle is written even when null and is the only body value sent; bodyBytes,
		// bodyText, bodyMap, storeId, the route fields and the encoded arrays are not written here
		// and go through their single setters.
		me.setBufHandle((BufHandle)bufHandle);
	}
	
}
