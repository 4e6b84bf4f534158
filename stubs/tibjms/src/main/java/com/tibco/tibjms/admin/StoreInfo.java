/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A message store. */
public class StoreInfo extends Rec {

    StoreInfo(JSONObject m) {
        super(m);
    }

    public long getMsgBytes() {
        return l("msg_bytes");
    }

    public long getMsgCount() {
        return l("msg_count");
    }

    public long getSwappedBytes() {
        return l("swapped_bytes");
    }

    public long getSwappedCount() {
        return l("swapped_count");
    }

    public long getWriteUsage() {
        return l("write_usage");
    }

    public long getAverageWriteTime() {
        return l("average_write_time");
    }
}
