/*
 * Under local user authentication, reports group members whose names are not among the context's
 * known user names. Any non-empty user_auth other than exactly "local" skips the check. For
 * example, "ldap" or "local,ldap" makes it pass at once. Errors point to the group on top of the
 * call stack, with an edit link and a key path built from its index in the model's group list.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.ValidationContext;
import com.tibco.messaging.emsca.util.KeyPath;
import com.tibco.messaging.emsca.util.NameEncoder;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GroupMembersExistIfLocal implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		boolean ok = true;
		
		ValidationContext ctx = constraint.getValidationContext();
		EmsServerModel m = ctx.getModel();
		JSONObject jo = m.getTibemsd();
		String v = (String) jo.get("user_auth");
		// A missing or empty user_auth counts as local, so the membership check runs.
		if (v != null && ! "".equals(v) && ! "local".equals(v))
			return true;
		
		Set<String> allUserNames = ctx.getAllUserNames();
		
		JSONArray ja = (JSONArray) constraint.getValue();
		if (ja!= null) {
			Stack<JSONObject> stack = ctx.getCallStack();
			
			// The top of the call stack must be the group whose member array is the constraint
			// value.
			JSONObject group = stack.peek();
			String groupName = (String) group.get("name");
			String editorUrl = "/gui/ems/" + constraint.getDisplayName() + "/#groups=" + NameEncoder.encodeName(groupName) + "/edit";
			KeyPath keyPath = new KeyPath(constraint.getDisplayName(), "/groups/" + ctx.getModel().getGroups().indexOf(group));
			
			Set<String> reported = new HashSet<String>();
			for (int i=0,max=ja.size(); i < max; i++) {
				JSONObject userRefObj = (JSONObject) ja.get(i);
				String n = (String) userRefObj.get("name");
				// Unnamed entries are ignored, and a missing name already reported is not
				// repeated.
				if (n == null) continue;
				if (reported.contains(n)) continue;
				if (! allUserNames.contains(n)) {
					String message = "Group ''{0}'' references the user ''{1}'' which is not defined in the local configuration.";
					message = MessageFormat.format(message, groupName, n);
					constraint.addValidationErrorResult(message, editorUrl, keyPath);
					ok = false;
					reported.add(n);
				}
			}
		}
		return ok;
	}

}
