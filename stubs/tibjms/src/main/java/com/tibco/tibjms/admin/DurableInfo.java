/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A durable subscription, configured or created by a client. */
public class DurableInfo extends Rec {

    DurableInfo(JSONObject m) {
        super(m);
    }

    public String getDurableName() {
        return s("name");
    }

    public String getClientID() {
        return s("clientid");
    }

    public String getTopicName() {
        return s("topic");
    }

    public boolean isStatic() {
        return b("static");
    }

    public boolean isConnected() {
        return b("connected");
    }

    public boolean isShared() {
        return b("shared");
    }

    /** @return the user of the consumer, null when offline */
    public String getUserName() {
        return s("user");
    }

    public long getConsumerID() {
        return l("consumer_id");
    }

    public boolean isNoLocalEnabled() {
        return b("nolocal");
    }

    public String getSelector() {
        return s("selector");
    }

    public long getPendingMessageCount() {
        return l("pending_count");
    }

    public long getPendingMessageSize() {
        return l("pending_size");
    }

    public long getDeliveredMessageCount() {
        return l("delivered");
    }

    @Override
    public String toString() {
        return getClientID() == null ? getDurableName() : getClientID() + ":" + getDurableName();
    }
}
