/*
 * Serializes a queue by taking the JSON built by a destination serializer for the same server and
 * adding queue-only fields: exclusivity, delivered and in-transit counts, redelivery limit and
 * routing state.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.ServerInfo;

import org.json.simple.JSONObject;

public class QueueInfoSerializer extends EmsInfoJSONSerializer<QueueInfo> {
	private DestinationInfoSerializer serializer;

	public QueueInfoSerializer(final ServerInfo serverInfo) {
		super(serverInfo);
		serializer = new DestinationInfoSerializer(serverInfo);
	}

	public JSONObject serialize(final QueueInfo qi) {
		// The queue keys are put into the returned map afterward, so any key of the same name from
		// the base result would be replaced.
		final JSONObject json = serializer.serialize(qi);
		json.put("exclusive", qi.isExclusive());
		json.put("exclusive_inherited", qi.isExclusiveInherited());
		json.put("delivered_message_count", qi.getDeliveredMessageCount());
		json.put("intransit_message_count", qi.getInTransitMessageCount());
		json.put("maxRedelivery", qi.getMaxRedelivery());
		json.put("maxRedelivery_inherited", qi.isMaxRedeliveryInherited());
		json.put("isRouted", qi.isRouted());
		json.put("routeName", qi.getRouteName());
		json.put("isRouteConnected", qi.isRouteConnected());

		return json;
	}
}
