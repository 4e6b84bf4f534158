/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A file store. */
public class FileStoreInfo extends StoreInfo {

    FileStoreInfo(JSONObject m) {
        super(m);
    }

    public String getFileName() {
        return s("file");
    }

    public long getFileMinimum() {
        return l("file_minimum");
    }

    public boolean isCRCEnabled() {
        return b("file_crc");
    }

    public boolean isTruncationEnabled() {
        return b("file_truncate");
    }

    public int getDestinationDefrag() {
        return i("destination_defrag");
    }

    public long getSize() {
        return l("size");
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

    public int getSyncProgress() {
        return i("sync_progress");
    }

    public boolean isSynchronousWriteEnabled() {
        return "sync".equals(s("mode"));
    }
}
