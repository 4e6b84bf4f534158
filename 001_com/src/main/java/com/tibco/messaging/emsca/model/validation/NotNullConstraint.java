/*
 * Fails when the property value is null, adding either the configured default error message or a
 * generated one that names the property.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.KeyPath;

import java.text.MessageFormat;

import org.json.simple.JSONObject;

/**
 * This is returning false if its value is null; otherwise it's true.
 *
 */
public class NotNullConstraint extends AbstractConstraint {
	public NotNullConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
		super(keypath, property, value, constraint);
	}

	@Override
	public Type getType() {
		return Type.NOT_NULL;
	}

	@Override
	public boolean validateConstraint() {
		// Only null fails here; an empty string passes.
		boolean retVal = getValue() != null;
		if (!retVal) {
			String dem = getDefaultErrorMessage();
			String m = dem == null ? MessageFormat.format("The property {0} is null",
					getProperty()) : dem;
			addValidationResult(m);
		}
		return retVal;
	}
}
