/*
 * Takes a snapshot of history entries as JSON when it is built, so later changes to the entries
 * are not reflected. The lastModified time is kept for callers but left out of the JSON output.
 */
package com.tibco.messaging.emsca;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class HistoryListing
{
	private long lastModified;
	private JSONArray entries;
	
	@SuppressWarnings("unchecked")
	public HistoryListing(long lastModified, List<HistoryEntry> entries)
	{
		this.lastModified = lastModified;
		
		this.entries = new JSONArray();
		for (HistoryEntry e : entries) {
			JSONObject jo = e.toJSONObject();
			this.entries.add(jo);
		}
	}
	
	public long lastModified() { return lastModified; }
	
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		JSONObject retVal = new JSONObject();
		retVal.put("deployments", entries);
		
		return retVal;
	}
	
}
