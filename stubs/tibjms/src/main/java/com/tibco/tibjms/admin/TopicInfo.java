/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A topic. */
public class TopicInfo extends DestinationInfo {

    /** A topic named for a lookup. */
    public TopicInfo(String name) {
        super(new JSONObject());
        m.put("name", name);
    }

    TopicInfo(JSONObject m) {
        super(m);
    }

    public String[] getExportTransports() {
        return sa("exporttransport");
    }

    public boolean isExportTransportsInherited() {
        return !has("exporttransport");
    }

    public boolean isMulticastEnabled() {
        return has("channel");
    }

    public String getChannel() {
        return s("channel");
    }

    public boolean isChannelInherited() {
        return !has("channel");
    }

    public int getSubscriptionCount() {
        return i("subscription_count");
    }

    public int getDurableSubscriptionCount() {
        return i("durable_count");
    }

    public int getSubscriberCount() {
        return i("subscriber_count");
    }

    public int getActiveDurableCount() {
        return i("active_durable_count");
    }
}
