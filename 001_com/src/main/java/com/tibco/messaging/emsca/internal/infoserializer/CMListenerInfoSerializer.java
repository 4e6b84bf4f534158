/*
 * Maps a listener entry to a flat JSON object with its name, subject and transport. Apart from
 * passing the server info to the base class, it reads no statistics or server data.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.CMListenerInfo;
import com.tibco.tibjms.admin.ServerInfo;

import org.json.simple.JSONObject;

public class CMListenerInfoSerializer extends EmsInfoJSONSerializer<CMListenerInfo> {
    public CMListenerInfoSerializer(ServerInfo serverInfo) {
		super(serverInfo);
	}

	public JSONObject serialize(CMListenerInfo info) {
		JSONObject json = new JSONObject();

		json.put("name", info.getName());
		json.put("subject", info.getSubject());
		json.put("transport", info.getTransport());

		return json;
	}

}
