/*
 * Flattens a server connection record into JSON, using the numeric ID both as the name string and
 * as id. Optional fields are normalised: port is written only when it is nonzero, and a null
 * client ID becomes an empty string. parseConnectionClientType turns the raw client type code into
 * a display label.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.ConnectionInfo;
import com.tibco.tibjms.admin.ServerInfo;

import org.json.simple.JSONObject;

public class ConnectionInfoSerializer extends EmsInfoJSONSerializer<ConnectionInfo> {
    public ConnectionInfoSerializer(ServerInfo serverInfo) {
		super(serverInfo);
	}

	public JSONObject serialize(ConnectionInfo info) {
        JSONObject json = new JSONObject();
        long id = info.getID();
        json.put("name", String.valueOf(id));
        json.put("id", id);
        json.put("type", info.getType());
        json.put("host", info.getHost());
        json.put("address", info.getAddress());
        int clientSrcPort = info.getPort();
        // A port of 0 leaves the port key absent instead of storing 0.
        if (clientSrcPort != 0) {
            json.put("port", clientSrcPort);
        }
        String clientID = info.getClientID();
        // An empty string replaces null so client_id is always a string.
        if (clientID == null) {
            clientID = "";
        }
        json.put("client_id", clientID);
        json.put("user_name", info.getUserName());
        json.put("url", info.getURL());
        json.put("session_count", info.getSessionCount());
        json.put("consumer_count", info.getConsumerCount());
        json.put("producer_count", info.getProducerCount());
        json.put("uptime", info.getUpTime());

        json.put("version", info.getVersionInfo().toString());

        json.put("uncommitted_messages_count", info.getUncommittedCount());
        json.put("uncommitted_messages_size", info.getUncommittedSize());
        json.put("client_type", parseConnectionClientType(info.getClientType()));
        json.put("xa", info.isXA());
        json.put("ft", info.isFT());
        json.put("admin", info.isAdmin());

        json.put("ssl_type", info.getSSLType());

        json.put("started", info.isStarted());

        return json;
    }

	/**
	 * Maps C to C, J to Java, # to C#, and the literal <unknown> to a dash. Anything else,
	 * including null, becomes Unknown; for example, J gives Java.
	 */
	private String parseConnectionClientType(String type) {
		if ("C".equals(type)) {
			return "C";
		}
		if ("J".equals(type)) {
			return "Java";
		}
		if ("#".equals(type)) {
			return "C#";
		}
		if ("<unknown>".equals(type)) {
			return "-";
		}
		return "Unknown";
	}

}
