/*
 * Builds an IConstraint for one property value from its JSON constraint spec, taking the key path
 * as a String or a KeyPath.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.KeyPath;

import org.json.simple.JSONObject;

public interface IConstraintFactory {
	public IConstraint create(String keypath, String property, Object propertyValue, JSONObject constraint);

	public IConstraint create(KeyPath keypath, String property, Object propertyValue, JSONObject constraint);
}
