/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A memory-mapped store. */
public class MStoreInfo extends StoreInfo {

    MStoreInfo(JSONObject m) {
        super(m);
    }

    public String getFileName() {
        return s("file");
    }

    public long getSize() {
        return l("size");
    }

    public boolean isTimeBoundCompactAvailable() {
        return b("time_bound_compact");
    }

    public boolean isTruncationEnabled() {
        return b("file_truncate");
    }

    public long getNotInUseSpace() {
        return l("not_in_use");
    }

    public long getInUseSpace() {
        return l("in_use");
    }

    public long getWriteRate() {
        return l("write_rate");
    }

    public long getDiscardScanInterval() {
        return l("discard_scan_interval");
    }

    public long getDiscardScanBytes() {
        return l("discard_scan_bytes");
    }

    public boolean isFirstScanFinished() {
        return b("first_scan_finished");
    }

    public boolean isSynchronousWriteEnabled() {
        return "sync".equals(s("mode"));
    }
}
