/*
 * Serializes a topic by extending the JSON from a destination serializer with export transports,
 * multicast settings and subscription counts.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TopicInfo;

import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TopicInfoSerializer extends EmsInfoJSONSerializer<TopicInfo> {
	DestinationInfoSerializer destinationSerializer;
	
	public TopicInfoSerializer(final ServerInfo serverInfo) {
		super(serverInfo);
		destinationSerializer = new DestinationInfoSerializer(serverInfo);
	}
	
	public JSONObject serialize(final TopicInfo info) {
		final JSONObject json = destinationSerializer.serialize(info);
		
		// export_transports is always present as an array: empty when the info returns null or no
		// names, otherwise holding each name in order.
		final JSONArray exportTransports = new JSONArray();
		final String[] exTransports = info.getExportTransports();
		if (exTransports != null && exTransports.length > 0) {
			exportTransports.addAll(Arrays.asList(exTransports));
		}
		json.put("export_transports", exportTransports);
		json.put("export_transports_inherited", info.isExportTransportsInherited());
		final boolean multicastEnabled = info.isMulticastEnabled();
		json.put("multicast_enabled", multicastEnabled);
		// The channel keys are added only when multicast is enabled, so readers must handle their
		// absence.
		if (multicastEnabled) {
			json.put("channel", info.getChannel());
			json.put("channel_inherited", info.isChannelInherited());
		}
		json.put("subscription_count", info.getSubscriptionCount());
		json.put("durable_subscription_count", info.getDurableSubscriptionCount());
		json.put("subscriber_count", info.getSubscriberCount());
		json.put("active_durable_count", info.getActiveDurableCount());
		
		return json;
	}
}
