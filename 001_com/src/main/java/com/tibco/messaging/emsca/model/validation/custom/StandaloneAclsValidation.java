/*
 * Finds duplicate admin, topic and queue ACL entries. It only looks at users in the ACL index that
 * are absent from the model's user names. For each such user, every admin ACL after the first is
 * reported, and so is every topic or queue ACL whose destination repeats an earlier one for that
 * user. Each report carries an editor link and a key path built from the entry's position in the
 * model's ACL list. Each helper returns true when it found errors.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.AclIndex;
import com.tibco.messaging.emsca.model.Acls;
import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.ValidationContext;
import com.tibco.messaging.emsca.util.KeyPath;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

public class StandaloneAclsValidation implements ICustomConstraint {

	/**
	 * This validation assumes we are validating the EmsServerModel object.
	 * 
	 * It checks to see that there are no duplicate admin, queue or topic entries.
	 */
	public StandaloneAclsValidation() {}
	
	@Override
	public boolean validate(CustomConstraint constraint) {
		// All three checks always run, so duplicates of every kind are reported before the flags
		// are combined.
		boolean topicErrors = validateDestinations(constraint, true);
		boolean queueErrors = validateDestinations(constraint, false);
		boolean adminErrors = validateAdminAcls(constraint);
		
		return !(topicErrors || queueErrors || adminErrors);
	}
	
	@SuppressWarnings("unchecked")
	public boolean validateAdminAcls(CustomConstraint constraint) {
		boolean hasErrors = false;
		ValidationContext ctx = constraint.getValidationContext();
		String displayName = constraint.getDisplayName();
		
		EmsServerModel model = ctx.getModel();
		AclIndex index = ctx.getAclIndex();
		
		// Construct a list of admin acls and find duplicate jobjects.
		// Removed ACLs known names, leaving only the internal users
		
		Map<String, Acls> byUser = new HashMap<String, Acls>();
		// Names are removed from this copy, so the index's own map is left unchanged.
		byUser.putAll(index.getAclsByUser());
		// What remains are the users that appear in the ACL index but not in the model's user
		// list.
		for(String u : model.getUserNames()) {
			byUser.remove(u);
		}
		
		Iterator<Map.Entry<String, Acls>> iter = byUser.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, Acls> e = iter.next();
			Acls acls = e.getValue();
			List<JSONObject> adminAcls = acls.getAdminAcl();
			// start processing at index at 1, since the first entry is the allowed duplicate
			int max = adminAcls.size();
			// Starting at 1 keeps the first admin ACL. A user with three admin ACLs gets two
			// errors, for i = 1 and i = 2.
			for(int i = 1; i < max; i++) {
				JSONObject jo = adminAcls.get(i);
				// The position in the model's ACL list is used both in the editor link and in the
				// key path.
				int aclIndex = model.getAcls().indexOf( jo );
				String editorUrl = "/gui/ems/" + displayName + "/#acls=" + aclIndex + "/edit";
				KeyPath keyPath = new KeyPath(constraint.getDisplayName(), "/acls/" + aclIndex);
				String m = "The Admin access control list at {0} is a duplicate.";
				
				m = MessageFormat.format(m, keyPath);
				constraint.addValidationErrorResult(m, editorUrl, keyPath);
				hasErrors = true;
			}
		}
		return hasErrors;
	}
	
	@SuppressWarnings("unchecked")
	public boolean validateDestinations(CustomConstraint constraint, boolean forTopics) {

		boolean hasErrors = false;
		ValidationContext ctx = constraint.getValidationContext();
		String displayName = constraint.getDisplayName();
		
		EmsServerModel model = ctx.getModel();
		AclIndex index = ctx.getAclIndex();
		
		
		// Construct a list of topic acls and find duplicate jobjects.
		// Removed ACLs known names, leaving only the internal users
		
		Map<String, Acls> byUser = new HashMap<String, Acls>();
		// This is the same filtering of known user names as in validateAdminAcls.
		byUser.putAll(index.getAclsByUser());
		for(String u : model.getUserNames()) {
			byUser.remove(u);
		}

		Iterator<Map.Entry<String, Acls>> i = byUser.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry<String, Acls> e = i.next();
			Acls acls = e.getValue();
			
			
			List<JSONObject> destinationAcls = forTopics ? acls.getTopicAcls() : acls.getQueueAcls();
			
			// The seen-set is rebuilt for each user, so the same destination under two different
			// users is not a duplicate.
			Set<String> buf = new HashSet<String>();
			for(JSONObject jo : destinationAcls) {
				String destination = (String)jo.get("dest");
				// ignore null or empty destinations
				if ( destination == null || "".equals(destination) ) {
					continue;
				}
				
				// The first occurrence is kept and later ones are reported. For destinations "a",
				// "b", "a", only the third entry is reported.
				if(buf.contains(destination)) {
					int aclIndex = model.getAcls().indexOf( jo );
					String editorUrl = "/gui/ems/" + displayName + "/#acls=" + aclIndex + "/edit";
					KeyPath keyPath = new KeyPath(constraint.getDisplayName(), "/acls/" + aclIndex);

					String kind = forTopics ? "topic" : "queue";
					
					String m = "The {0} access control list at {1} is a duplicate for destination {2}.";
					m = MessageFormat.format(m, kind, keyPath, destination);
					constraint.addValidationErrorResult(m, editorUrl, keyPath);
					hasErrors = true;
					continue;
				}
				else{
					buf.add(destination);
				}
			}
		}

		return hasErrors;
	}
}
