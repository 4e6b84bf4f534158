/*
 * When the checked value is exactly "1hop", requires the enclosing object to have a non-blank
 * zone_name. Any other value, including null, passes.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.ValidationContext;

import org.json.simple.JSONObject;

/**
 * If zone_type is set to 1hop, then zone_name is required.
 */
public class ZoneType1HopRequiresZoneName implements ICustomConstraint {

	@SuppressWarnings("unchecked")
	@Override
	public boolean validate(CustomConstraint constraint) {
		
		ValidationContext ctx = constraint.getValidationContext();
		
		if ("1hop".equals(constraint.getValue())) {
		  // The object on top of the validation call stack is read as the one holding this
		  // zone_type.
		  JSONObject self = ctx.getCallStack().peek();
		  String zoneName = (String)self.get("zone_name");
		  // A missing zone_name becomes empty, so the trim and emptiness test below reject both
		  // missing and blank names, such as "  ".
		  if ( zoneName == null ) {
		    zoneName = "";
		  }
		  zoneName = zoneName.trim();
		  if ( "".equals(zoneName) ) {
		    String m = "If zone_type is set to '1hop', 'zone_name' is required.";
		    constraint.addValidationErrorResult(m);
		    return false;
		  }
		}
		return true;
	}
}
