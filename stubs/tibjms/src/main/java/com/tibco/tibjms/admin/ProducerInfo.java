/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A message producer. */
public class ProducerInfo extends Rec {

    ProducerInfo(JSONObject m) {
        super(m);
    }

    public long getID() {
        return l("id");
    }

    public long getCreateTime() {
        return l("create_time");
    }

    public int getDestinationType() {
        return i("dest_type");
    }

    public String getDestinationName() {
        return s("destination");
    }

    public long getSessionID() {
        return l("session_id");
    }

    public long getConnectionID() {
        return l("connection_id");
    }

    public String getUsername() {
        return s("user");
    }

    public StatData getStatistics() {
        return stat("statistics");
    }

    public DetailedDestStat[] getDetailedStatistics() {
        return ConsumerInfo.detailed(m.get("detailed"));
    }
}
