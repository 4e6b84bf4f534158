/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A multicast channel. */
public class ChannelInfo extends Rec {

    ChannelInfo(JSONObject m) {
        super(m);
    }

    public String getName() {
        return s("channel");
    }

    public String getAddress() {
        return s("address");
    }

    public int getTtl() {
        return i("ttl");
    }

    public int getPriority() {
        return i("priority");
    }

    public long getMaxRate() {
        return l("maxrate");
    }

    public long getMaxTime() {
        return l("maxtime");
    }

    public String getInterface() {
        return s("interface");
    }

    public boolean isActive() {
        return b("active");
    }

    public long getBacklogCount() {
        return l("backlog_count");
    }

    public long getBacklogSize() {
        return l("backlog_size");
    }

    public long getTransmittedBytes() {
        return l("transmitted_bytes");
    }

    public long getRetransmittedBytes() {
        return l("retransmitted_bytes");
    }

    public long getBufferedBytes() {
        return l("buffered_bytes");
    }

    public StatData getStatistics() {
        return stat("statistics");
    }
}
