/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** Message and byte totals and rates. */
public class StatData extends Rec {

    StatData(JSONObject m) {
        super(m);
    }

    public long getByteRate() {
        return l("byte_rate");
    }

    public long getTotalBytes() {
        return l("total_bytes");
    }

    public long getMessageRate() {
        return l("message_rate");
    }

    public long getTotalMessages() {
        return l("total_messages");
    }
}
