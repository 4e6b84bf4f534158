/*
 * Shared base for the serializers that turn admin info objects into JSON. Each subclass implements
 * serialize, and the helpers here add rate and total counters as nested "in" and "out" objects
 * under a "statistics" array. The server info is kept for subclasses, and its statistics flag is
 * read once in the constructor.
 */
package com.tibco.messaging.emsca.internal.infoserializer;

import com.tibco.tibjms.admin.DetailedDestStat;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.StatData;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Abstract base class for JSON serializers.
 * @param <T> Base class for the serialized object.
 */
public abstract class EmsInfoJSONSerializer<T> {
    protected ServerInfo serverInfo;
    /**
     * Snapshot taken at construction, so a later change to the server's setting is not seen by
     * this instance.
     */
    private boolean statsEnabled;

    public EmsInfoJSONSerializer(final ServerInfo serverInfo) {
    	this.serverInfo = serverInfo;
    	this.statsEnabled = serverInfo.isStatisticsEnabled();
    }
    
    protected ServerInfo getServerInfo() {
    	return this.serverInfo;
    }
    
    protected boolean isStatisticsEnabled() {
    	return this.statsEnabled;
    }
	
    public abstract JSONObject serialize(final T info);

	/**
	 * Writes the four counters straight into target; a null statData adds nothing, so callers can
	 * pass statistics that may be missing.
	 */
	protected void extractStats(JSONObject target, StatData statData) {
		if (statData == null) {
			return;
		}
		
		target.put("byte_rate", statData.getByteRate());
		target.put("total_bytes", statData.getTotalBytes());
		target.put("message_rate", statData.getMessageRate());
		target.put("total_messages", statData.getTotalMessages());
	}

	/**
	 * Appends one entry per detailed statistic. A single combined StatData goes under "in" or
	 * "out" by destination type, and any other type yields an entry with only the destination
	 * name. Without combined data, the separate inbound and outbound data are used.
	 */
	protected void extractDetailedStat(JSONArray array, DetailedDestStat detailedStat) {
		if (detailedStat == null) {
			return;
		}

		JSONObject jo = new JSONObject();
		jo.put("destination_name", detailedStat.getDestinationName());

		StatData instat = null;
		StatData outstat = null;
		StatData unidirectional = detailedStat.getStatData();

		if (unidirectional != null){
			int type = detailedStat.getDestinationType();

			// single-direction statistics: 1 counts as inbound, 2 as outbound
			switch (type){
			case 1:
				instat = unidirectional;
				break;
			case 2:
				outstat = unidirectional;
				break;
			}
		} else {
			instat = detailedStat.getInboundStatData();
			outstat = detailedStat.getOutboundStatData();
		}

		if (instat != null) {
			JSONObject in = new JSONObject();
			jo.put("in", in);
			extractStats(in, instat);
		}

		if (outstat != null) {
			JSONObject out = new JSONObject();
			jo.put("out", out);
			extractStats(out, outstat);
		}

		array.add(jo);
	}
		
	/**
	 * Non-null detailed statistics take precedence, and inStat and outStat are then ignored;
	 * otherwise one entry holds whichever of the two is present. The "statistics" key is added
	 * only for a non-empty array, e.g. no details and both stats null leave target unchanged.
	 */
	protected void maybeAddStats(JSONObject target, DetailedDestStat[] detailedStatistics, StatData inStat,
			StatData outStat) {
		JSONArray stats = new JSONArray();

		if (detailedStatistics != null) {
			for (DetailedDestStat s : detailedStatistics) {
				extractDetailedStat(stats, s);
			}
		} else {
			JSONObject stat = new JSONObject();

			if (inStat != null) {
				JSONObject in = new JSONObject();
				stat.put("in", in);
				extractStats(in, inStat);
			}

			if (outStat != null) {
				JSONObject out = new JSONObject();
				stat.put("out", out);
				extractStats(out, outStat);
			}

			if (inStat != null || outStat != null) {
				stats.add(stat);
			}
		}

		if (stats.size() > 0) {
			target.put("statistics", stats);
		}
	}
	
	/**
	 * Maps a trace byte to a label; any value without a case, such as 2, gives "Unknown".
	 */
	protected String decodeMessageTrace(byte trace) {
		switch (trace) {
		case 0:
			return "None";
		case 1:
			return "Basic";
		case 3:
			return "Detail";
		default:
			return "Unknown";
		}
	}
}
