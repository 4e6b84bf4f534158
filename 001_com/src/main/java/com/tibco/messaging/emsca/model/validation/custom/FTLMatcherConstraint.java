/*
 * Checks that an FTL content matcher string parses as a JSON object. Null or blank values pass;
 * anything else that is not an object is an error.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FTLMatcherConstraint implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		JSONParser parser=new JSONParser();
		boolean isValid = true;
		try {
			String value = (String) constraint.getValue();
			if (value == null) return true;
			// Whitespace-only input is treated like an empty value and passes.
			if (value.trim().length() == 0) return true;
			Object matcherObj = parser.parse((String) constraint.getValue());
			// Valid JSON that is not an object, such as an array or a bare string, still fails the
			// format.
			if ( ! (matcherObj instanceof JSONObject)) isValid = false;
		} catch (ParseException e) {
			isValid = false;
		}
		
		if (! isValid) {
			constraint.addValidationErrorResult("Invalid FTL content matcher.  The matcher format must be {\"tag\" : \"value\" }");
		}
		
		return isValid;
	}

}
