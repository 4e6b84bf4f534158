/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A route to another server. */
public class RouteInfo extends Rec {

    RouteInfo(JSONObject m) {
        super(m);
    }

    public String getName() {
        return s("name");
    }

    public String getURL() {
        return s("url");
    }

    public boolean isConnected() {
        return b("connected");
    }

    public long getConnectionID() {
        return l("connection_id");
    }

    public boolean isStalled() {
        return b("stalled");
    }

    public boolean isConfigured() {
        return b("configured");
    }

    public long getBacklogCount() {
        return l("backlog_count");
    }

    public long getBacklogSize() {
        return l("backlog_size");
    }

    public String getZoneName() {
        return s("zone_name");
    }

    public int getZoneType() {
        return i("zone_type");
    }

    public StatData getInboundStatistics() {
        return stat("in");
    }

    public StatData getOutboundStatistics() {
        return stat("out");
    }
}
