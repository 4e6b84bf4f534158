/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import java.util.List;

import org.json.simple.JSONObject;

/** A message consumer. */
public class ConsumerInfo extends Rec {

    ConsumerInfo(JSONObject m) {
        super(m);
    }

    /** Delivery details of a consumer. */
    public static class Details extends Rec {
        Details(JSONObject m) {
            super(m);
        }

        /** @return 1 none, 2 auto, 3 dups-ok, 4 client, 5 transacted, 6 XA */
        public int getSessionAcknowledgeMode() {
            // A record without ack_mode reports 2, auto in this stub's numbering, whatever mode
            // the session really used, while the vendor class reports the mode the server gives
            // for the consumer's session.
            return m.containsKey("ack_mode") ? i("ack_mode") : 2;
        }

        public boolean isSystem() {
            return b("system");
        }

        public String getRouteName() {
            return s("route");
        }

        public boolean isActive() {
            return b("active");
        }

        public long getCurrentMsgCountSentByServer() {
            return l("current_count_sent");
        }

        public long getCurrentMsgSizeSentByServer() {
            return l("current_size_sent");
        }

        public long getDestinationPrefetch() {
            return l("prefetch");
        }

        public long getPrefetchDelivered() {
            return l("prefetch_delivered");
        }

        public long getTotalMsgCountSentByServer() {
            return l("total_count_sent");
        }

        public long getElapsedSinceLastSent() {
            return l("since_last_sent");
        }

        public long getElapsedSinceLastAcknowledged() {
            return l("since_last_acknowledged");
        }

        public long getTotalAcknowledgedCount() {
            return l("total_acknowledged");
        }
    }

    public long getID() {
        return l("id");
    }

    public long getConnectionID() {
        return l("connection_id");
    }

    public long getSessionID() {
        return l("session_id");
    }

    public String getUsername() {
        return s("user");
    }

    public boolean isShared() {
        return b("shared");
    }

    public String getSharedSubscriptionName() {
        return s("shared_name");
    }

    public String getDurableName() {
        return s("durable");
    }

    /** @return 1 queue, 2 topic */
    public int getDestinationType() {
        return i("dest_type");
    }

    public boolean hasSelector() {
        return has("selector");
    }

    public String getSelector() {
        return s("selector");
    }

    public boolean isNolocal() {
        return b("nolocal");
    }

    public boolean isMulticast() {
        return b("multicast");
    }

    public boolean isConnectionConsumer() {
        return b("connection_consumer");
    }

    public long getPendingMessageCount() {
        return l("pending_count");
    }

    public long getPendingMessageSize() {
        return l("pending_size");
    }

    public boolean isConnected() {
        // A record without a connected key counts as connected here, while the vendor class
        // reflects the connection state the server reports.
        return !m.containsKey("connected") || b("connected");
    }

    public long getCreateTime() {
        return l("create_time");
    }

    public String getDestinationName() {
        return s("destination");
    }

    public Details getDetails() {
        Object d = m.get("details");
        return d instanceof JSONObject ? new Details((JSONObject) d) : null;
    }

    public DetailedDestStat[] getDetailedStatistics() {
        return detailed(m.get("detailed"));
    }

    public StatData getStatistics() {
        return stat("statistics");
    }

    static DetailedDestStat[] detailed(Object list) {
        if (!(list instanceof List)) {
            return null;
        }
        List<?> l = (List<?>) list;
        DetailedDestStat[] a = new DetailedDestStat[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = new DetailedDestStat((JSONObject) l.get(i));
        }
        return a;
    }
}
