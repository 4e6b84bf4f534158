/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** Statistics of a producer or consumer on one destination. */
public class DetailedDestStat extends Rec {

    DetailedDestStat(JSONObject m) {
        super(m);
    }

    public String getDestinationName() {
        return s("destination");
    }

    public int getDestinationType() {
        return i("dest_type");
    }

    public StatData getStatData() {
        return stat("stat");
    }

    public StatData getInboundStatData() {
        return stat("in");
    }

    public StatData getOutboundStatData() {
        return stat("out");
    }
}
