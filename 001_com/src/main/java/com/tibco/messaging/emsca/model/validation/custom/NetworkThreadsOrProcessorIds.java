/*
 * Rejects setting both network_thread_count and processor_ids on a non-appliance server. The
 * constraint value stands for the property being checked, and the other property is read from
 * tibemsd.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

import org.json.simple.JSONObject;

public class NetworkThreadsOrProcessorIds implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		EmsServerModel m = constraint.getValidationContext().getModel();
		// Appliance models skip the check entirely.
		if (m.isAppliance()) return true;
		
		String current = constraint.getProperty();
		// Any property other than network_thread_count is paired with network_thread_count, so
		// processor_ids checks against the thread count.
		String other = ("network_thread_count".equals(current)) ? "processor_ids" : "network_thread_count";
		Object value = constraint.getValue();

		JSONObject jo = m.getTibemsd();
		Object otherValue = jo.get(other);
		
		// Only presence is tested: any non-null value, even zero or empty, counts as set.
		if (value == null || otherValue == null)
			return true;

		constraint.addValidationErrorResult("The '" + current + "' property cannot be set if '" + other + "' is set.");
		return false;
	}

}
