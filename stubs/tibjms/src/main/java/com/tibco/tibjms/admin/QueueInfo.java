/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A queue. */
public class QueueInfo extends DestinationInfo {

    /** A queue named for a lookup. */
    public QueueInfo(String name) {
        super(new JSONObject());
        m.put("name", name);
    }

    QueueInfo(JSONObject m) {
        super(m);
    }

    public boolean isExclusive() {
        return b("exclusive");
    }

    public boolean isExclusiveInherited() {
        return !has("exclusive");
    }

    public long getDeliveredMessageCount() {
        return l("delivered");
    }

    public long getInTransitMessageCount() {
        return l("in_transit");
    }

    public int getMaxRedelivery() {
        return i("maxRedelivery");
    }

    public boolean isMaxRedeliveryInherited() {
        return !has("maxRedelivery");
    }

    /** A global queue of another server, named queue@server. */
    public boolean isRouted() {
        return getName().indexOf('@') > 0;
    }

    public String getRouteName() {
        return isRouted() ? getName().substring(getName().indexOf('@') + 1) : null;
    }

    public boolean isRouteConnected() {
        return b("route_connected");
    }
}
