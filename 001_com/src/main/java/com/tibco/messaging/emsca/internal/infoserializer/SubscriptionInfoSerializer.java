/*
 * Converts subscription admin info into JSON, copying its counters and flags and deriving an
 * uptime.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.SubscriptionInfo;

import org.json.simple.JSONObject;

public class SubscriptionInfoSerializer extends EmsInfoJSONSerializer<SubscriptionInfo> {
	public SubscriptionInfoSerializer(final ServerInfo serverInfo) {
		super(serverInfo);
	}

	public JSONObject serialize(final SubscriptionInfo si) {
		final JSONObject json = new JSONObject();
		json.put("id", si.getID());
		json.put("name", si.getName());
		// Uptime is the current time minus the create time, e.g. now at 5000 and created at 2000
		// gives 3000, so the value changes on every call.
		json.put("uptime", System.currentTimeMillis() - si.getCreateTime());
		json.put("topic_name", si.getTopicName());
		json.put("pending_message_count", si.getPendingMessageCount());
		json.put("pending_message_size", si.getPendingMessageSize());
		json.put("consumer_count", si.getConsumerCount());
		json.put("has_selector", si.hasSelector());
		// The selector is written whether or not has_selector is true.
		json.put("selector", si.getSelector());
		json.put("is_shared", si.isShared());
		json.put("is_durable", si.isDurable());

		return json;
	}
}
