/*
 * Converts producer admin info into JSON: identifying fields, a readable destination type, and its
 * statistics, both as a "statistics" array and as flat counters on the top object.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.ProducerInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.StatData;

import org.json.simple.JSONObject;

/**
 * <p>
 * Helper class to transform producer information into JSON representation.
 */
public class ProducerInfoSerializer extends EmsInfoJSONSerializer<ProducerInfo> {

    public ProducerInfoSerializer(final ServerInfo serverInfo) {
        super(serverInfo);
    }

    /**
     * Transforms {@link ProducerInfo} object into JSON.
     * 
     * @param info
     *            producer information object
     * @return producer information in JSON format
     */
    public JSONObject serialize(final ProducerInfo info) {
        final JSONObject json = new JSONObject();
        // The numeric ID appears twice, as a string under "name" and as a number under
        // "producer_id".
        json.put("name", String.valueOf(info.getID()));
        json.put("producer_id", info.getID());
        json.put("create_time", info.getCreateTime());
        // "Unknown" stays for any destination type other than 0, 1 or 2.
        String destType = "Unknown";
        switch (info.getDestinationType()) {
        case 0:
            destType = "Topic/Queue";
            break;
        case 1:
            destType = "Queue";
            break;
        case 2:
            destType = "Topic";
            break;
        default:
            break;
        }
        json.put("destination_type", destType);
        json.put("destination", info.getDestinationName());
        json.put("session_id", info.getSessionID());
        json.put("connection_id", info.getConnectionID());
        json.put("user_name", info.getUsername());
        final StatData stat = info.getStatistics();
        // The producer's statistics are passed as outbound only, with no inbound side; detailed
        // statistics, when present, replace them in the array.
        maybeAddStats(json, info.getDetailedStatistics(), null, stat);
        // The same counters are also flattened onto the top-level object; nothing is added when
        // stat is null.
        extractStats(json, stat);

        return json;
    }

}
