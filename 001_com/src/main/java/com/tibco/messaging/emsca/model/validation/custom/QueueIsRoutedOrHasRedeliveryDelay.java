/*
 * Rejects a redelivery delay set on a queue whose name contains "@", which the error text calls a
 * routed queue. A null value passes. The queue is found by reading the second model path component
 * of the constraint's key path as a position in the model's queue array.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.util.KeyPath;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class QueueIsRoutedOrHasRedeliveryDelay implements ICustomConstraint {
	
	public QueueIsRoutedOrHasRedeliveryDelay() {}
	
	@Override
	public boolean validate(CustomConstraint constraint) {
		KeyPath keyPath = constraint.getKeypath();
		String [] modelPathComponents = keyPath.getModelPathComponents();
		Object value = constraint.getValue();
		// A null value means no redelivery delay is set, so there is nothing to check.
		if(value == null) {
			return true;
		}
		
		EmsServerModel mm = constraint.getValidationContext().getModel();
		
		JSONArray ja = mm.getQueues();
		// Without the queue array the queue's name cannot be looked up, so only a generic error is
		// recorded.
		if(ja == null) {
			constraint.addValidationErrorResult("Severe error evaluating QueueIsRoutedOrHasRedeliveryDelay constraint");
			return false;
		}
		// A component of "3" selects the fourth queue in the array.
		JSONObject jo = (JSONObject)ja.get( Integer.parseInt(modelPathComponents[1]) );
		String qname = (String)jo.get("name");
		// Any "@" anywhere in the name fails, for example "orders@remote".
		if(qname.contains("@")) {
			constraint.addValidationErrorResult("A routed queue cannot have a Redelivery Delay");
			return false;
		}
		return true;
	}
}
