/*
 * Rejects prefetch "none" on a queue that is global or routed. The queue object is taken from the
 * top of the validation call stack. A name containing '@' marks a routed queue.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.ValidationContext;

import org.json.simple.JSONObject;

public class PrefetchQueueNoneOrGlobalOrRouted implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		//"/queues/0/prefetch"
		ValidationContext ctx = constraint.getValidationContext();
		// The prefetch is read from the queue object itself, not from the constraint value, so the
		// queue must be on top of the stack.
		JSONObject self = ctx.getCallStack().peek();
		
		Object prefetch = self.get("prefetch");
		if ("none".equals(prefetch)) {
				String qname = (String) self.get("name");
				Boolean global = (Boolean) self.get("global");
				// A missing global flag counts as not global. The '@' test then decides, so
				// "orders@remote" fails while "orders" passes.
				if (Boolean.TRUE.equals(global) || qname.contains("@")){
					String m = "Prefetch cannot be set to ''none'' on global or routed queues.";
					constraint.addValidationErrorResult(m);
					return false;
				}
		}
		return true;
	}

}
