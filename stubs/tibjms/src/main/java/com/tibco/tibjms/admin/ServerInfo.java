/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/**
 * A snapshot of the server's information and settings. The setters change the snapshot;
 * {@link TibjmsAdmin#updateServer(ServerInfo)} applies its settings to the server.
 */
public class ServerInfo extends Rec {

    ServerInfo(JSONObject m) {
        super(m);
    }

    public String getServerName() {
        return s("server_name");
    }

    public String getServerHostname() {
        return s("hostname");
    }

    public String getRuntimeModulePath() {
        return s("module_path");
    }

    public int getProcessId() {
        return i("process_id");
    }

    public int getOverallSyncProgress() {
        return i("sync_progress");
    }

    public int getTopicCount() {
        return i("topic_count");
    }

    public int getQueueCount() {
        return i("queue_count");
    }

    public int getDurableCount() {
        return i("durable_count");
    }

    public int getConnectionCount() {
        return i("connection_count");
    }

    public int getConsumerCount() {
        return i("consumer_count");
    }

    public int getProducerCount() {
        return i("producer_count");
    }

    public int getClientConnectionCount() {
        return i("client_connection_count");
    }

    public int getAdminConnectionCount() {
        return i("admin_connection_count");
    }

    public int getSessionCount() {
        return i("session_count");
    }

    public int getMaxConnections() {
        return i("max_connections");
    }

    public long getPendingMessageCount() {
        return l("pending_count");
    }

    public long getPendingMessageSize() {
        return l("pending_size");
    }

    public long getMsgMem() {
        return l("msg_mem");
    }

    public long getMsgMemPooled() {
        return l("msg_mem_pooled");
    }

    public long getSyncDBSize() {
        return l("sync_db_size");
    }

    public long getAsyncDBSize() {
        return l("async_db_size");
    }

    public long getUpTime() {
        // Uptime is the number stored in the record, so it changes only when that record does,
        // unlike the vendor class, whose value comes from the running server at the time of the
        // query.
        return l("uptime");
    }

    public long getInboundMessageRate() {
        return l("inbound_message_rate");
    }

    public long getInboundBytesRate() {
        return l("inbound_bytes_rate");
    }

    public long getOutboundMessageRate() {
        return l("outbound_message_rate");
    }

    public long getOutboundBytesRate() {
        return l("outbound_bytes_rate");
    }

    public long getDiskReadOperationsRate() {
        return l("disk_read_ops_rate");
    }

    public long getDiskReadRate() {
        return l("disk_read_rate");
    }

    public long getDiskWriteOperationsRate() {
        return l("disk_write_ops_rate");
    }

    public long getDiskWriteRate() {
        return l("disk_write_rate");
    }

    public boolean isFSyncEnabled() {
        return b("fsync");
    }

    public boolean isRoutingEnabled() {
        return b("routing");
    }

    public boolean isMulticastEnabled() {
        return b("multicast");
    }

    public boolean isTibrvTransportsEnabled() {
        return b("tibrv_transports");
    }

    public long getRouteRecoverInterval() {
        return l("route_recover_interval");
    }

    public VersionInfo getVersionInfo() {
        return new VersionInfo(s("version"));
    }

    public State getStateObj() {
        return new State(i("state"));
    }

    public boolean isStatisticsEnabled() {
        return b("statistics");
    }

    public void setStatisticsEnabled(boolean enabled) {
        m.put("statistics", enabled);
    }

    /** @return flags: 2 producers, 4 consumers, 8 routes, 16 channels */
    public int getDetailedStatistics() {
        return i("detailed_statistics");
    }

    public void setDetailedStatistics(int flags) {
        m.put("detailed_statistics", (long) flags);
    }

    public long getRateInterval() {
        return l("rate_interval");
    }

    public void setRateInterval(long seconds) {
        m.put("rate_interval", seconds);
    }

    public long getStatisticsCleanupInterval() {
        return l("cleanup_interval");
    }

    public void setStatisticsCleanupInterval(long seconds) {
        m.put("cleanup_interval", seconds);
    }

    public long getMaxStatisticsMemory() {
        return l("max_statistics_memory");
    }

    public void setMaxStatisticsMemory(long bytes) {
        m.put("max_statistics_memory", bytes);
    }

    /** @return 0 none, 1 stdout, 2 stderr */
    public short getClientTraceTarget() {
        return (short) i("client_trace_target");
    }

    /** @return 0 none, 1 user, 2 client id, 3 connection id */
    public short getClientTraceFilterType() {
        return (short) i("client_trace_type");
    }

    public Object getClientTraceFilterValue() {
        return m.get("client_trace_value");
    }

    public void enableClientTracing(short target, short filterType, Object value) {
        m.put("client_trace_target", (long) target);
        m.put("client_trace_type", (long) filterType);
        m.put("client_trace_value", value);
    }

    public void disableClientTracing() {
        enableClientTracing((short) 0, (short) 0, null);
    }

    public long getTraceBufferSize() {
        return l("trace_buffer_size");
    }

    public void setTraceBufferSize(long bytes) {
        m.put("trace_buffer_size", bytes);
    }

    public TraceInfo getTraceBufferTraceInfo() {
        return new TraceInfo(l("trace_buffer_items"));
    }

    public void setTraceBufferTraceInfo(TraceInfo items) {
        m.put("trace_buffer_items", items.items);
    }
}
