/*
 * Builds a JSON summary of one server: identity, state, counts, memory and storage use, rates, and
 * feature flags with their related counts. Two values need extra admin calls, whether the server
 * is an appliance and how many stores it has. A failure in either gives false or leaves the key
 * out, and no exception is thrown.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.State;
import com.tibco.tibjms.admin.StateInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import org.json.simple.JSONObject;

public class ServerInfoSerializer extends EmsInfoJSONSerializer<ServerInfo> {
	private TibjmsAdmin admin;

	public ServerInfoSerializer(final ServerInfo serverInfo, final TibjmsAdmin admin) {
		super(serverInfo);
		this.admin = admin;
	}
	
	/**
	 * Returns false when the state info is null or the admin call throws, so serialization goes
	 * on.
	 */
	private boolean isAppliance() {
		try {
			final StateInfo stateInfo = admin.getStateInfo();
			if (stateInfo == null) {
				return false;
			}
			return stateInfo.isAppliance();
		} catch (final TibjmsAdminException e) {
			return false;
		}
	}
	
	public JSONObject serialize(final ServerInfo info) {
		final JSONObject json = new JSONObject();
		
		json.put("server", info.getServerName());
		json.put("version", info.getVersionInfo().toString());
		json.put("hostname", info.getServerHostname());
		json.put("is_appliance", isAppliance());
		json.put("process_id", info.getProcessId());
		final State stateObj = info.getStateObj();
		json.put("state", stateObj.toString());
		json.put("module_path", info.getRuntimeModulePath());
		json.put("overall_sync_progress", info.getOverallSyncProgress());
		json.put("topic_count", info.getTopicCount());
		json.put("queue_count", info.getQueueCount());
		json.put("max_connections", info.getMaxConnections());
		// These counts are written one lower than the server reports, e.g. a connection count of 5
		// becomes 4; client_connection_count is not adjusted.
		json.put("connection_count", info.getConnectionCount() - 1);
		json.put("client_connection_count", info.getClientConnectionCount());
		json.put("admin_connection_count", info.getAdminConnectionCount() - 1);
		json.put("session_count", info.getSessionCount() - 1);
		json.put("producer_count", info.getProducerCount() - 1);
		json.put("consumer_count", info.getConsumerCount() - 1);
		// Written as the constant -1 here, not read from the server.
		json.put("subscription_count", -1);
		json.put("transaction_count", -1);
		json.put("durable_count", info.getDurableCount());
		json.put("pending_messages", info.getPendingMessageCount());
		json.put("pending_message_size", info.getPendingMessageSize());
		json.put("message_memory_usage", info.getMsgMem());
		json.put("message_memory_pooled", info.getMsgMemPooled());
		json.put("sync_storage", info.getSyncDBSize());
		json.put("async_storage", info.getAsyncDBSize());
		json.put("use_fsync", info.isFSyncEnabled());
		json.put("inbound_message_rate", info.getInboundMessageRate());
		json.put("inbound_bytes_rate", info.getInboundBytesRate());
		json.put("outbound_message_rate", info.getOutboundMessageRate());
		json.put("outbound_bytes_rate", info.getOutboundBytesRate());
		json.put("disk_read_ops_rate", info.getDiskReadOperationsRate());
		json.put("disk_read_rate", info.getDiskReadRate());
		json.put("statistics_enabled", info.isStatisticsEnabled());
		json.put("disk_write_ops_rate", info.getDiskWriteOperationsRate());
		json.put("disk_write_rate", info.getDiskWriteRate());
		json.put("uptime", info.getUpTime());
		
		final boolean routingEnabled = info.isRoutingEnabled();
		json.put("routing_enabled", routingEnabled);
		// Route count is -1 when routing is enabled and 0 otherwise; channel_count,
		// cmlistener_count and cmledger_count follow the same pattern with their own flags.
		json.put("route_count", routingEnabled ? -1 : 0);
		json.put("route_recover_interval", info.getRouteRecoverInterval());
		
		final boolean multicastEnabled = info.isMulticastEnabled();
		json.put("multicast_enabled", multicastEnabled);
		json.put("channel_count", multicastEnabled ? -1 : 0);
		
		final boolean tibrvTransportsEnabled = serverInfo.isTibrvTransportsEnabled();
		json.put("tibrv_transports_enabled", tibrvTransportsEnabled);
		json.put("cmlistener_count", tibrvTransportsEnabled ? -1 : 0);
		json.put("cmledger_count", tibrvTransportsEnabled ? -1 : 0);
		
		try {
			// Counts the stores returned by an admin call, which is made again on each serialize.
			json.put("store_count", admin.getStores().length);
		} catch (final TibjmsAdminException e) {
			// store count is left out when the stores cannot be read
		}
		
		json.put("client_trace_target", info.getClientTraceTarget());
		json.put("client_trace_filter_type", info.getClientTraceFilterType());
		json.put("client_trace_filter_value", info.getClientTraceFilterValue());
		
		return json;
	}
}
