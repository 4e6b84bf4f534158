/*
 * Groups the ACL entries of a server model by the user or group they name, so callers can look up
 * one principal's ACLs and its topic or queue destination names. The constructor takes the model's
 * user and group name lists and then walks every ACL once. Later queries read only the two maps,
 * where each value is an Acls bucket that splits the entries further by type.
 */
package com.tibco.messaging.emsca.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AclIndex {

	private Map<String,Acls> aclsByUser = new HashMap<String,Acls>();
	private Map<String,Acls> aclsByGroup = new HashMap<String,Acls>();
	
	private List<String> userNames;
	private List<String> groupNames;
	
	/**
	 * The name lists are stored before indexing and are what hasUser and hasGroup consult, so a
	 * principal can be listed with no ACLs, or have ACLs without being listed.
	 */
	public AclIndex(EmsServerModel model) {
		userNames = model.getUserNames();
		groupNames = model.getGroupNames();
		index(model);
	}
	
	public boolean hasUser(String userName) {
		return userNames.contains(userName);
	}
	
	public boolean hasGroup(String groupName) {
		return groupNames.contains(groupName);
	}
	
	private void index(EmsServerModel model) {
		JSONArray acls = model.getAcls();
		for (Object obj : acls) {
			JSONObject jo = (JSONObject) obj;
			indexAcl(jo);
		}
	}
	
	/**
	 * An entry with a "user" key is filed only under that user, even if it also has "group".
	 * Entries with neither key are dropped. A bucket is created the first time a name is seen.
	 */
	private void indexAcl(JSONObject jo) {
		if (jo.containsKey("user")) {
			String userName = (String) jo.get("user");
			Acls acls = aclsByUser.get(userName);
			if (acls == null) {
				acls = new Acls();
				aclsByUser.put(userName, acls);
			}
			acls.addAcl(jo);
		}
		else if (jo.containsKey("group")) {
			String groupName = (String) jo.get("group");
			Acls acls = aclsByGroup.get(groupName);
			if (acls == null) {
				acls = new Acls();
				aclsByGroup.put(groupName, acls);
			}
			acls.addAcl(jo);
		}
	}
	
	public Acls getAclsForGroup(String groupName) {
		return aclsByGroup.get(groupName);
	}

	public Map<String,Acls> getAclsByUser() {
		return aclsByUser;
	}
	
	public Map<String,Acls> getAclsByGroup() {
		return aclsByGroup;
	}
	
	public Acls getAclsForUser(String userName) {
		return aclsByUser.get(userName);
	}

	/**
	 * An unknown group yields an empty immutable list rather than null, and the user variants
	 * below follow the same rule.
	 */
	public List<String> getAclTopicNamesForGroup(String groupName) {
		Acls acls = aclsByGroup.get(groupName);
		if (acls != null) {
			return acls.getTopicNames();
		}
		return Collections.emptyList();
	}
	
	public List<String> getAclQueueNamesForGroup(String groupName) {
		Acls acls = aclsByGroup.get(groupName);
		if (acls != null) {
			return acls.getQueueNames();
		}
		return Collections.emptyList();
	}

	public List<String> getAclTopicNamesForUser(String userName) {
		Acls acls = aclsByUser.get(userName);
		if (acls != null) {
			return acls.getTopicNames();
		}
		return Collections.emptyList();
	}
	
	public List<String> getAclQueuNamesForUser(String userName) {
		Acls acls = aclsByUser.get(userName);
		if (acls != null) {
			return acls.getQueueNames();
		}
		return Collections.emptyList();
	}

}
