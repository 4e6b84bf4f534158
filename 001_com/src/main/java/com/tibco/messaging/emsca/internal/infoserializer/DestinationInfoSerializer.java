/*
 * Serializes a destination's configuration and counters into JSON, pairing most settings with an
 * _inherited flag. Arrays of JNDI names, import transports and bridge target names become JSON
 * arrays. Numeric overflow and trace codes are mapped to labels. Inbound and outbound statistics
 * are merged at the end through the base class's maybeAddStats.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.BridgeTarget;
import com.tibco.tibjms.admin.DestinationInfo;
import com.tibco.tibjms.admin.ServerInfo;

import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DestinationInfoSerializer extends EmsInfoJSONSerializer<DestinationInfo> {
    public DestinationInfoSerializer(ServerInfo serverInfo) {
		super(serverInfo);
	}

	public JSONObject serialize(DestinationInfo info) {
        JSONObject json = new JSONObject();
        json.put("name", info.getName());
        json.put("temporary", info.isTemporary());
        json.put("static", info.isStatic());
        JSONArray jndiNames = new JSONArray();
        json.put("jndi_names", jndiNames);
        // A null JNDI array leaves jndi_names as an empty array instead of removing the key.
        String [] jndiArray = info.getJNDINames();
        if (jndiArray != null) {
    		jndiNames.addAll(Arrays.asList(jndiArray));
		}

        json.put("prefetch", info.getPrefetch());
        json.put("prefetch_inherited", info.isPrefetchInherited());
        json.put("store", info.getStore());
        json.put("store_inherited", info.isStoreInherited());
        json.put("secure", info.isSecure());
        json.put("secure_inherited", info.isSecureInherited());
        json.put("sn", info.isSenderName());
        json.put("sne", info.isSenderNameEnforced());
        // sn_or_sne is true if either sender-name flag is set. Its inherited flag is true if
        // either flag is inherited.
        json.put("sn_or_sne", info.isSenderName() || info.isSenderNameEnforced());
        json.put("sn_or_sne_inherited", info.isSenderNameInherited() || info.isSenderNameEnforcedInherited());
        json.put("failsafe", info.isFailsafe());
        json.put("failsafe_inherited", info.isFailsafeInherited());
        json.put("global", info.isGlobal());
        json.put("global_inherited", info.isGlobalInherited());

        JSONArray importTransports = new JSONArray();
        String[] transports = info.getImportTransports();
		// Null or empty transports give an empty array, so import_transports is always present.
		if( transports != null ) {
			if (transports.length > 0) {
				importTransports.addAll(Arrays.asList(transports));
			}
		}
        json.put("import_transports", importTransports);
        json.put("import_transports_inherited", info.isImportTransportsInherited());

        JSONArray bridges = new JSONArray();
		// Only the name of each bridge target is kept.
		for (BridgeTarget bt : info.getBridgeTargets()) {
			bridges.add(bt.getName());
		}
		json.put("bridges", bridges);
		json.put("bridges_inherited", info.isBridgeTargetsInherited());

		info.isBridgeTargetsInherited();
		json.put("flow_control", info.getFlowControlMaxBytes());
		json.put("flow_control_inherited", info.isFlowControlMaxBytesInherited());

		// trace is decoded by the base class's decodeMessageTrace. message_trace below is derived
		// from the same code through the local switch.
		json.put("trace", decodeMessageTrace(info.getMsgTrace()));
		json.put("trace_inherited", info.isMsgTraceInherited());

		json.put("pending_message_count", info.getPendingMessageCount());
        json.put("maxmsgs", info.getMaxMsgs());
        json.put("maxmsgs_inherited", info.isMaxMsgsInherited());
		json.put("pending_message_size", info.getPendingMessageSize());
        json.put("maxbytes", info.getMaxBytes());
        json.put("maxbytes_inherited", info.isMaxBytesInherited());
        json.put("persistent_message_count", info.getPendingPersistentMessageCount());
        json.put("persistent_message_size", info.getPendingPersistentMessageSize());

        // Codes 0, 1 and 2 get labels; 3 and any other value keep Unknown.
        String policy = "Unknown";
        switch (info.getOverflowPolicy()) {
			case 0:
				policy = "Default";
				break;

			case 1:
				policy = "Discard old";
				break;

			case 2:
				policy = "Reject incoming";
				break;

			case 3:
			default:
				break;
		}

        json.put("overflow_policy", policy);
        json.put("overflow_policy_inherited", info.isOverflowPolicyInherited());
        json.put("redelivery_delay", info.getRedeliveryDelay());
        json.put("redelivery_delay_inherited", info.isRedeliveryDelayInherited());

        String msgTrace = null;
		// Codes 0, 1 and 3 get labels. Code 2 and any other value leave message_trace null, and
		// the key is still written with that null value.
		switch (info.getMsgTrace()) {
		case 0:
			msgTrace = "None";
				break;

		case 1:
			msgTrace = "Basic";
				break;

		case 3:
			msgTrace = "Detail";
				break;

		case 2:
		default:
				break;
		}

        json.put("message_trace", msgTrace);
        json.put("message_trace_inherited", info.isMsgTraceInherited());
        json.put("consumer_count", info.getConsumerCount());
        json.put("expiration", info.getExpiryOverride());
        json.put("expiration_inherited", info.isExpiryOverrideInherited());

    	DestinationInfo destinationInfo = info;
		// The second argument is null, and the inbound and outbound statistics fill the third and
		// fourth arguments.
		maybeAddStats(json,null,destinationInfo.getInboundStatistics(),destinationInfo.getOutboundStatistics());

        return json;
    }

}
