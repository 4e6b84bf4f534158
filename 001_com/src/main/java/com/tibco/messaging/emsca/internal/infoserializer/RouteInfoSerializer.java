/*
 * Serializes a route's configuration and backlog into JSON, then makes a second admin call for the
 * route's statistics and attaches them as inbound and outbound entries.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.RouteInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import org.json.simple.JSONObject;

public class RouteInfoSerializer extends EmsInfoJSONSerializer<RouteInfo> {
	private TibjmsAdmin admin;

	public RouteInfoSerializer(final ServerInfo serverInfo,
			final TibjmsAdmin admin) {
		super(serverInfo);
		this.admin = admin;
	}

	public JSONObject serialize(final RouteInfo info) {
		final JSONObject json = new JSONObject();

		final String routeName = info.getName();
		json.put("name", routeName);
		json.put("url", info.getURL());
		json.put("connected", info.isConnected());
		final long connectionID = info.getConnectionID();
		// The connection ID is written as a string, not as a number.
		json.put("connection_id", String.valueOf(connectionID));
		json.put("stalled", info.isStalled());
		json.put("configured", info.isConfigured());
		json.put("backlog_count", info.getBacklogCount());
		json.put("backlog_size", info.getBacklogSize());
		json.put("zone_name", info.getZoneName());
		json.put("zone_type", info.getZoneType());
		try {
			// Statistics come from a separate lookup by route name. A null result or a failed call
			// leaves the JSON without a "statistics" key, and a failure only prints a stack trace.
			final RouteInfo ri = admin.getRouteStatistics(routeName);
			if (ri != null) {
				maybeAddStats(json, null, ri.getInboundStatistics(), ri.getOutboundStatistics());
			}
		} catch (final TibjmsAdminException e) {
			e.printStackTrace();
		}

		return json;
	}
}
