/*
 * Reports group members named more than once in one group. The group is the object on top of the
 * validation call stack, and errors carry a GUI edit link and a key path to that group.
 */
package com.tibco.messaging.emsca.model.validation.custom;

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

public class GroupMembersAreUnique implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		boolean ok = true;

		ValidationContext ctx = constraint.getValidationContext();

		JSONArray ja = (JSONArray) constraint.getValue();
		if (ja != null) {
			// The caller must have pushed the group object being validated onto the call stack
			// before this runs.
			Stack<JSONObject> stack = ctx.getCallStack();

			JSONObject group = stack.peek();
			String groupName = (String) group.get("name");
			String editorUrl = "/gui/ems/" + constraint.getDisplayName()
					+ "/#groups=" + NameEncoder.encodeName(groupName) + "/edit";
			// The key path uses the group's position in the model's group list, so it points at
			// that group rather than at the members array.
			KeyPath kp = new KeyPath(constraint.getDisplayName(), "/groups/"
					+ ctx.getModel().getGroups().indexOf(group));

			// `names` holds every member seen so far, while `reported` keeps a name from being
			// reported twice. For members a, a, a: the second a is reported and recorded, and the
			// third falls into the else branch.
			Set<String> reported = new HashSet<String>();
			Set<String> names = new HashSet<String>();
			for (int i = 0, max=ja.size(); i < max; i++) {
				JSONObject jo = (JSONObject) ja.get(i);
				String n = (String) jo.get("name");
				// Members without a name are skipped, not counted as duplicates.
				if (n != null) {
					if ( ! reported.contains(n) && names.contains(n)) {
						String m = "The group member ''{0}'' is specified more than once in ''{1}''.";
						m = MessageFormat.format(m, n, groupName);
						constraint.addValidationErrorResult(m, editorUrl, kp);
						ok = false;
						reported.add(n);
					} else {
						names.add(n);
					}
				}
			}
		}

		return ok;
	}

}
