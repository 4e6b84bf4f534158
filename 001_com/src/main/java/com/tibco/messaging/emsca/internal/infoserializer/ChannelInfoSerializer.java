/*
 * Builds a JSON object for a channel from its configuration and traffic counters. It then asks the
 * admin connection for fresh statistics on that channel and merges them in through the base
 * class's maybeAddStats. The admin handle given to the constructor is what serialize queries, so
 * it must be usable when serialize runs.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.tibjms.admin.ChannelInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.StatData;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import java.util.logging.Level;

import org.json.simple.JSONObject;

public class ChannelInfoSerializer extends EmsInfoJSONSerializer<ChannelInfo> {
	/**
	 * Used only to look up channel statistics by name during serialize.
	 */
	private TibjmsAdmin admin;

	public ChannelInfoSerializer(ServerInfo serverInfo,TibjmsAdmin admin) {
		super(serverInfo);
		this.admin = admin;
	}

	public JSONObject serialize(ChannelInfo info) {
		JSONObject json = new JSONObject();

		String name = info.getName();
		json.put("name", name);
		json.put("address", info.getAddress());
		json.put("ttl", info.getTtl());
		json.put("priority", info.getPriority());
		json.put("max_rate", info.getMaxRate());
		json.put("max_time", info.getMaxTime());
		json.put("interface", info.getInterface());
		json.put("active", info.isActive());
		json.put("backlog_count", info.getBacklogCount());
		json.put("backlog_size", info.getBacklogSize());
		json.put("transmitted_bytes", info.getTransmittedBytes());
		json.put("retransmitted_bytes", info.getRetransmittedBytes());
		json.put("buffered_bytes", info.getBufferedBytes());

		try {
			// The parameter is overwritten with the statistics lookup, and the lookup uses the
			// name captured earlier. A null result skips the statistics step.
			info = admin.getChannelStatistics(name);
			if (info != null) {
				StatData statInfo = info.getStatistics();
				// there is only one statistics group for channels
				maybeAddStats(json, null, null, statInfo);
			}
		} catch (TibjmsAdminException e) {
			// A failed statistics fetch is logged at FINEST, and the JSON is still returned
			// without statistics.
			CentralAdminServer.logger.log(Level.FINEST,
					"Exception thrown while serializing channel statistics", e);
		}
		return json;
	}
}
