/*
 * Rejects exclusive=true on a global or routed queue. The queue is found by the index in the
 * constraint's key path, and a name containing '@' marks it as routed.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.util.KeyPath;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class QueueIsGlobalOrRoutedOrExclusive implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		KeyPath keyPath = constraint.getKeypath();
		String[] modelPathComponents = keyPath.getModelPathComponents();
		Object value = constraint.getValue();
		
		// Only a true value is checked; false, null or non-Boolean values pass.
		if(Boolean.TRUE.equals(value)){
			EmsServerModel mm = constraint.getValidationContext().getModel();
			JSONArray ja = mm.getQueues();
			if(ja == null) {
				constraint.addValidationErrorResult("Severe error evaluating QueueIsGlobalOrRoutedOrExclusive constraint");
				return false;
			}
			// The second model-path component must be the queue's index in the model's queue
			// array.
			JSONObject jo = (JSONObject) ja.get(Integer.parseInt(modelPathComponents[1]));
			
			Boolean global = (Boolean) jo.get("global");
			String qname = (String) jo.get("name");
			// A global flag of true, or an '@' in the queue name, makes exclusive invalid.
			if (Boolean.TRUE.equals(global) || qname.contains("@")){
				constraint.addValidationErrorResult("A global or routed queue cannot be exclusive");
				return false;
			}
		}
		return true;
	}

}
