/*
 * Converts one ledger subject entry into a JSON object with its subject, message totals and
 * last-sent value. It also adds a listeners array whose entries each keep name, last_conf and
 * is_dynamic, plus a count of those listeners.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.CMLedgerListenerInfo;
import com.tibco.tibjms.admin.CMLedgerSubjectInfo;
import com.tibco.tibjms.admin.ServerInfo;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CMLedgerSubjectInfoSerializer extends EmsInfoJSONSerializer<CMLedgerSubjectInfo> {
    public CMLedgerSubjectInfoSerializer(ServerInfo serverInfo) {
		super(serverInfo);
	}

	public JSONObject serialize(CMLedgerSubjectInfo info) {
        JSONObject json = new JSONObject();
        String subject = info.getSubject();
        json.put("subject", subject);
        json.put("total_messages", info.getTotalMsgs());
        json.put("total_size", info.getTotalSize());
        json.put("last_sent", info.getLastSent());
        
        JSONArray listenerArray = new JSONArray();
        // The array is attached before it is filled. The object holds a reference to the same
        // array, so the later additions still appear in the output.
        json.put("listeners", listenerArray);
        CMLedgerListenerInfo[] listeners = info.getListeners();
        // A null listener array is treated as empty, so the output still has a listeners array and
        // listener_count becomes 0.
        if (listeners == null) {
        	listeners = new CMLedgerListenerInfo[0];
        }

        for (CMLedgerListenerInfo listener : listeners) {
            JSONObject listenerJson = new JSONObject();
            listenerArray.add(listenerJson);
            listenerJson.put("name", listener.getName());
            listenerJson.put("last_conf", listener.getLastConf());
            listenerJson.put("is_dynamic", listener.isDynamic());
        }

        // listener_count equals the number of entries added; for example, three listeners give 3.
        json.put("listener_count", listenerArray.size());

        return json;
    }
}
