/*
 * Serializes a message store. Counters shared by all stores come first, then fields for file,
 * mstore or database stores are added by runtime type. Boolean settings are written as words such
 * as "enabled"/"disabled" or "synchronous"/"asynchronous", not as true/false.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.DbStoreInfo;
import com.tibco.tibjms.admin.FileStoreInfo;
import com.tibco.tibjms.admin.MStoreInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.StoreInfo;

import org.json.simple.JSONObject;

public class StoreInfoSerializer extends EmsInfoJSONSerializer<StoreInfo> {
    public StoreInfoSerializer(final ServerInfo serverInfo) {
        super(serverInfo);
    }

    public JSONObject serialize(final StoreInfo info) {
        final JSONObject json = new JSONObject();
        // These common keys are written before the subtype branch, which may overwrite some of
        // them.
        json.put("message_bytes", info.getMsgBytes());
        json.put("message_count", info.getMsgCount());
        json.put("swapped_bytes", info.getSwappedBytes());
        json.put("swapped_count", info.getSwappedCount());
        json.put("write_usage", info.getWriteUsage());
        json.put("average_write_time", info.getAverageWriteTime());

        // Only one branch runs; a StoreInfo of any other subtype gets only the common keys and no
        // "type" key.
        if (info instanceof FileStoreInfo) {
            final FileStoreInfo finfo = (FileStoreInfo) info;
            json.put("file_name", finfo.getFileName());
            json.put("preallocated_minimum", finfo.getFileMinimum());
            json.put("crc_enabled", finfo.isCRCEnabled() ? "enabled" : "disabled");
            json.put("access_mode", finfo.isSynchronousWriteEnabled() ? "synchronous" : "asynchronous");
            json.put("truncation_enabled", finfo.isTruncationEnabled() ? "enabled" : "disabled");
            json.put("destination_defrag_batch_size", finfo.getDestinationDefrag());
            json.put("size", finfo.getSize());
            // free_space takes the not-in-use space and used_space the in-use space.
            json.put("free_space", finfo.getNotInUseSpace());
            json.put("used_space", finfo.getInUseSpace());
            json.put("write_rate", finfo.getWriteRate());
            json.put("type", "file");
            json.put("sync_progress", finfo.getSyncProgress());
        } else if (info instanceof MStoreInfo) {
            final MStoreInfo minfo = (MStoreInfo) info;
            json.put("file_name", minfo.getFileName());
            json.put("size", minfo.getSize());
            // Availability of time-bound compaction is written as "available" or "unavailable".
            json.put("time_bound_compact", minfo.isTimeBoundCompactAvailable() ? "available" : "unavailable");
            json.put("truncation_enabled", minfo.isTruncationEnabled() ? "enabled" : "disabled");
            json.put("free_space", minfo.getNotInUseSpace());
            json.put("used_space", minfo.getInUseSpace());
            json.put("write_rate", minfo.getWriteRate());
            json.put("discard_scan_interval", minfo.getDiscardScanInterval());
            json.put("discard_scan_bytes", minfo.getDiscardScanBytes());
            json.put("first_scan_finished", minfo.isFirstScanFinished());
            json.put("type", "mstore");
            json.put("access_mode", minfo.isSynchronousWriteEnabled() ? "synchronous" : "asynchronous");
        } else if (info instanceof DbStoreInfo) {
            final DbStoreInfo dbinfo = (DbStoreInfo) info;
            json.put("driver_name", dbinfo.getDriverName());
            json.put("driver_url", dbinfo.getURL());
            json.put("user_name", dbinfo.getUserName());
            json.put("driver_dialect", dbinfo.getDriverDialect());
            json.put("type", "dbstore");
            // The -1 values set size and free space and overwrite the message_bytes and
            // swapped_bytes put above, because a later put on the same key replaces the earlier
            // value; writing them before the common keys would lose them.
            json.put("size", -1);
            json.put("free_space", -1);
            json.put("message_bytes", -1);
            json.put("swapped_bytes", -1);
        }

        return json;
    }
}
