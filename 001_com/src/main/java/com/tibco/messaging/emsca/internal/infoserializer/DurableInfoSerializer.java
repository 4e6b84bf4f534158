/*
 * Builds a JSON object for one durable subscription from its admin info, copying its fields under
 * fixed keys and adding a display name made by a private helper.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.DurableInfo;
import com.tibco.tibjms.admin.ServerInfo;

import org.json.simple.JSONObject;

public class DurableInfoSerializer extends EmsInfoJSONSerializer<DurableInfo> {
	public DurableInfoSerializer(final ServerInfo serverInfo) {
		super(serverInfo);
	}
	
	/**
	 * Joins the client ID and the durable name with a colon, e.g. client "c1" and durable "d1"
	 * give "c1:d1"; with a null client ID only the durable name is returned.
	 */
	private String displayName(final String clientId, final String durableName) {
		if (clientId != null) {
			return clientId + ":" + durableName;
		}
		return durableName;
	}
	
	@Override
	public JSONObject serialize(final DurableInfo info) {
		final JSONObject json = new JSONObject();

		final String durableName = info.getDurableName();
		json.put("name", durableName);
		final String clientID = info.getClientID();
		// The client ID is stored as it is, so this key may hold null while displayName still has
		// a value.
		json.put("client_id", clientID);
		json.put("displayName", displayName(clientID, durableName));
		json.put("topic_name", info.getTopicName());
		json.put("static", info.isStatic());
		json.put("connected", info.isConnected());
		json.put("is_shared", info.isShared());
		json.put("user_name", info.getUserName());
		json.put("consumer_id", info.getConsumerID());
		json.put("no_local", info.isNoLocalEnabled());
		json.put("selector", info.getSelector());
		json.put("pending_message_count", info.getPendingMessageCount());
		json.put("pending_message_size", info.getPendingMessageSize());
		json.put("delivered_message_count", info.getDeliveredMessageCount());

		return json;
	}

}
