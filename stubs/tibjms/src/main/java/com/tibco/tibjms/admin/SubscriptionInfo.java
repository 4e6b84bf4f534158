/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A topic subscription. */
public class SubscriptionInfo extends Rec {

    SubscriptionInfo(JSONObject m) {
        super(m);
    }

    public long getID() {
        return l("id");
    }

    public String getName() {
        return s("name");
    }

    public long getCreateTime() {
        return l("create_time");
    }

    public String getTopicName() {
        return s("topic");
    }

    public long getPendingMessageCount() {
        return l("pending_count");
    }

    public long getPendingMessageSize() {
        return l("pending_size");
    }

    public int getConsumerCount() {
        return i("consumer_count");
    }

    public String getSelector() {
        return s("selector");
    }

    public boolean isShared() {
        return b("shared");
    }

    public boolean isDurable() {
        return b("durable");
    }

    public boolean hasSelector() {
        return m.get("selector") != null;
    }
}
