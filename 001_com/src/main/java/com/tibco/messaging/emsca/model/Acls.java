/*
 * Holds one principal's ACL entries, split into admin, topic and queue lists by their "type"
 * value, and derives destination name lists from them.
 */
package com.tibco.messaging.emsca.model;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class Acls {

	private List<JSONObject> queueAcls = new ArrayList<JSONObject>();
	private List<JSONObject> topicAcls = new ArrayList<JSONObject>();
	private List<JSONObject> adminAcls = new ArrayList<JSONObject>();

	/**
	 * The checks run admin, then topic, then queue. An entry of any other type, or with no type,
	 * is not stored.
	 */
	public void addAcl(JSONObject jo) {
		if (isAdminAcl(jo)) {
			adminAcls.add(jo);
		}
		else if (isTopicAcl(jo)) {
			topicAcls.add(jo);
		}
		else if (isQueueAcl(jo)) {
			queueAcls.add(jo);
		}
	}
	
	public boolean isAdminAcl(JSONObject jo) {
		return "admin".equals(jo.get("type"));
	}

	public boolean isTopicAcl(JSONObject jo) {
		return "topic".equals(jo.get("type"));
	}

	public boolean isQueueAcl(JSONObject jo) {
		return "queue".equals(jo.get("type"));
	}

	public List<JSONObject> getAdminAcl() {
		return adminAcls;
	}
	
	public List<JSONObject> getTopicAcls() {
		return topicAcls;
	}

	public List<JSONObject> getQueueAcls() {
		return queueAcls;
	}
	
	/**
	 * Builds a new list on each call from each entry's "dest". A missing destination becomes an
	 * empty string, so the result keeps one name per topic ACL in insertion order.
	 */
	public List<String> getTopicNames() {
		List<String> retVal = new ArrayList<String>();
		for (JSONObject jo : topicAcls) {
			String tn = (String) jo.get("dest");
			if (tn == null) {
				tn = "";
			}
			retVal.add(tn);
		}
		return retVal;
	}
	
	public List<String> getQueueNames() {
		List<String> retVal = new ArrayList<String>();
		for (JSONObject jo : queueAcls) {
			String qn = (String) jo.get("dest");
			if (qn == null) {
				qn = "";
			}
			retVal.add(qn);
		}
		return retVal;
	}
	
}
