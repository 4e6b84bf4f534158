/*
 * Converts a consumer record into JSON. The output holds identity fields, a combined subscription
 * name, queue/topic labels and a one-letter type code, and pending counts for topics only. It also
 * holds an uptime computed against the local clock and, when details exist, the acknowledge mode
 * and the sent and acknowledged counters. Detailed and summary statistics are merged last through
 * maybeAddStats.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.ConsumerInfo;
import com.tibco.tibjms.admin.ServerInfo;

import org.json.simple.JSONObject;

public class ConsumerInfoSerializer extends EmsInfoJSONSerializer<ConsumerInfo> {
    public ConsumerInfoSerializer(ServerInfo serverInfo) {
		super(serverInfo);
	}

	public JSONObject serialize(ConsumerInfo ci) {
		JSONObject json = new JSONObject();
		// name holds the ID as text, while consumer_id keeps the numeric value.
		json.put("name", String.valueOf(ci.getID()));

		json.put("consumer_id", ci.getID());
		json.put("connection_id", ci.getConnectionID());
		json.put("session_id", ci.getSessionID());
		json.put("user_name", ci.getUsername());
		json.put("is_shared", ci.isShared());

		String sharedSubscriptionName = ci.getSharedSubscriptionName();
		json.put("shared_subscription_name", sharedSubscriptionName);

		String durableName = ci.getDurableName();
		if (durableName != null) {
			json.put("durable_name", durableName);
		}

		// dur_or_shared_name prefers the shared subscription name, then the durable name, then an
		// empty string. For example, a null shared name and a durable name "sub1" give "sub1".
		if (sharedSubscriptionName != null) {
			json.put("dur_or_shared_name", sharedSubscriptionName);
		} else {
			if (durableName != null) {
				json.put("dur_or_shared_name", durableName);
			} else {
				json.put("dur_or_shared_name", "");
			}
		}

		// destination type 2 is a topic
		boolean isTopic = (2 == ci
				.getDestinationType());
		String type = isTopic ? "Topic" : "Queue";
		json.put("destination_type", type);

		// A durable name takes priority over the destination kind: any consumer with a durable
		// name is D, a non-durable topic consumer is T, and every other case is Q.
		String typeCode = (durableName != null ? "D" : (isTopic ? "T" : "Q"));
		json.put("type", typeCode);

		json.put("has_selector", ci.hasSelector());

		String selector = ci.getSelector();
		if (selector == null) {
			selector = "";
		}

		json.put("selector", selector);
		json.put("nolocal", ci.isNolocal());
		json.put("multicast", ci.isMulticast());
		json.put("connection_consumer", ci.isConnectionConsumer());

		// Comparing the label gives the same result as isTopic.
		if ("Topic".equals(type)) {
			json.put("pending_message_count", ci.getPendingMessageCount());
			json.put("pending_message_size", ci.getPendingMessageSize());
		} else {
			// Pending message information is not reported for queue
			// receivers; -1 marks it as not available.
			json.put("pending_message_count", -1);
			json.put("pending_message_size", -1);
		}

		json.put("connected", ci.isConnected());

		// Uptime is the local time minus the creation time. If the creation time is later than
		// now, the result is clamped to 0; for example, created at 1000 with now at 900 gives 0.
		long createTime = ci.getCreateTime();
		long now = System.currentTimeMillis();
		long uptime = now - createTime;

		if (uptime < 0) {
			uptime = 0;
		}

		json.put("create_time", createTime);
		json.put("uptime", uptime);
		json.put("destination", ci.getDestinationName());

		// Without details, ackmode, the detail flags and the sent object are all left out.
		ConsumerInfo.Details details = ci.getDetails();
		if (details != null) {
			json.put("ackmode",
					getAckName(details.getSessionAcknowledgeMode()));
			json.put("is_system", details.isSystem());
			json.put("route_name", details.getRouteName());
			json.put("is_active", details.isActive());
			json.put("current_message_count_sent_by_server",
					details.getCurrentMsgCountSentByServer());
			json.put("current_message_size_sent_by_server",
					details.getCurrentMsgSizeSentByServer());
			json.put("destination_prefetch",
					details.getDestinationPrefetch());
			json.put("prefetch_delivered", details.getPrefetchDelivered());

			// The current sent count and size appear both at top level and inside sent.
			JSONObject sent = new JSONObject();
			json.put("sent", sent);
			sent.put("count", details.getCurrentMsgCountSentByServer());
			sent.put("size", details.getCurrentMsgSizeSentByServer());
			sent.put("total_count", details.getTotalMsgCountSentByServer());
			sent.put("elapsed_since_last_sent",
					details.getElapsedSinceLastSent());
			sent.put("elapsed_since_last_ack",
					details.getElapsedSinceLastAcknowledged());
			sent.put("total_ack_count", details.getTotalAcknowledgedCount());
		}
		maybeAddStats(json, ci.getDetailedStatistics(), ci.getStatistics(),
				null);
		return json;
	}

	/**
	 * Maps acknowledge mode codes 1 to 6 to display names; for example, 4 gives client
	 * acknowledge. Any other code yields an empty string.
	 */
	private String getAckName(int adminAckMode) {
		switch (adminAckMode) {
		case 1:
			return "no acknowledge";
		case 2:
			return "auto acknowledge";
		case 3:
			return "dups ok acknowledge";
		case 4:
			return "client acknowledge";
		case 5:
			return "transacted";
		case 6:
			return "XA";
		default:
			return "";
		}
	}
}
