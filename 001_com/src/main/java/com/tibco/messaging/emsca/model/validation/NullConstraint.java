package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.KeyPath;

import org.json.simple.JSONObject;

/**
 * This is the null constraint, it is always valid no matter what.
 */
class NullConstraint extends AbstractConstraint {
	/**
	 * Keeps every argument so it reports the same key path and property as the other constraints,
	 * though nothing is ever checked.
	 */
	public NullConstraint(KeyPath keyPath, String property, Object value, JSONObject constraint) {
		super(keyPath, property, value, constraint);
	}

	/**
	 * Null constraints don't do anything, they are always valid.
	 */
	@Override
	public boolean validateConstraint() {
		return true;
	}

	@Override
	public Type getType() {
		return Type.NULL;
	}
}
