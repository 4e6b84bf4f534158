/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A queue or topic: its configured properties (inherited when not set on it) and its runtime counters.
 */
public class DestinationInfo extends Rec {

    DestinationInfo(JSONObject m) {
        super(m);
    }

    public String getName() {
        return s("name");
    }

    public boolean isTemporary() {
        return b("temporary");
    }

    public boolean isStatic() {
        return b("static");
    }

    public String[] getJNDINames() {
        return sa("jndinames");
    }

    /**
     * When prefetch is inherited, that is absent from the record, this stub returns 0 rather than
     * the value inherited from a parent destination that the vendor class reports; the other
     * getters paired with an Inherited check below behave the same way.
     */
    public int getPrefetch() {
        return i("prefetch");
    }

    public boolean isPrefetchInherited() {
        return !has("prefetch");
    }

    public String getStore() {
        return s("store");
    }

    public boolean isStoreInherited() {
        return !has("store");
    }

    public boolean isSecure() {
        return b("secure");
    }

    public boolean isSecureInherited() {
        return !has("secure");
    }

    public boolean isSenderName() {
        return b("sender_name");
    }

    public boolean isSenderNameInherited() {
        return !has("sender_name");
    }

    public boolean isSenderNameEnforced() {
        return b("sender_name_enforced");
    }

    public boolean isSenderNameEnforcedInherited() {
        return !has("sender_name_enforced");
    }

    public boolean isFailsafe() {
        return b("failsafe");
    }

    public boolean isFailsafeInherited() {
        return !has("failsafe");
    }

    public boolean isGlobal() {
        return b("global");
    }

    public boolean isGlobalInherited() {
        return !has("global");
    }

    public String[] getImportTransports() {
        return sa("importtransport");
    }

    public boolean isImportTransportsInherited() {
        return !has("importtransport");
    }

    public BridgeTarget[] getBridgeTargets() {
        Object v = m.get("bridge_targets");
        List<?> l = v instanceof List ? (List<?>) v : java.util.Collections.emptyList();
        BridgeTarget[] a = new BridgeTarget[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = new BridgeTarget((JSONObject) l.get(i));
        }
        return a;
    }

    public boolean isBridgeTargetsInherited() {
        return !has("bridge_targets");
    }

    public long getFlowControlMaxBytes() {
        return l("flowControl");
    }

    public boolean isFlowControlMaxBytesInherited() {
        return !has("flowControl");
    }

    /** @return 0 none, 1 basic, 3 with body */
    public byte getMsgTrace() {
        return (byte) (!has("trace") ? 0 : "body".equals(s("trace")) ? 3 : 1);
    }

    public boolean isMsgTraceInherited() {
        return !has("trace");
    }

    public long getPendingMessageCount() {
        return l("pending_count");
    }

    public long getPendingMessageSize() {
        return l("pending_size");
    }

    public long getPendingPersistentMessageCount() {
        return l("persistent_count");
    }

    public long getPendingPersistentMessageSize() {
        return l("persistent_size");
    }

    public long getMaxMsgs() {
        return l("maxmsgs");
    }

    public boolean isMaxMsgsInherited() {
        return !has("maxmsgs");
    }

    public long getMaxBytes() {
        return l("maxbytes");
    }

    public boolean isMaxBytesInherited() {
        return !has("maxbytes");
    }

    public long getRedeliveryDelay() {
        return l("redeliveryDelay");
    }

    public boolean isRedeliveryDelayInherited() {
        return !has("redeliveryDelay");
    }

    public long getExpiryOverride() {
        return l("expiration");
    }

    public boolean isExpiryOverrideInherited() {
        return !has("expiration");
    }

    /** @return 0 default, 1 discard old, 2 reject incoming */
    public int getOverflowPolicy() {
        return "discardOld".equals(s("overflowPolicy")) ? 1 : "rejectIncoming".equals(s("overflowPolicy")) ? 2 : 0;
    }

    public boolean isOverflowPolicyInherited() {
        return !has("overflowPolicy");
    }

    public int getConsumerCount() {
        return i("consumer_count");
    }

    public StatData getInboundStatistics() {
        return stat("in");
    }

    public StatData getOutboundStatistics() {
        return stat("out");
    }

    @Override
    public String toString() {
        return getName();
    }
}
