/*
 * Shared helpers for the LDAP constraints. One helper tests whether LDAP authentication is on, and
 * another whether a set of related tibemsd parameters is partly filled. The value of the property
 * under check comes from the constraint, while the other parameters are read from the model's
 * tibemsd object.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;

import org.json.simple.JSONObject;

abstract public class LdapParameterValidation {

	/**
	 * Only null and the empty string count as unset. Whitespace, Boolean false or zero all count
	 * as set.
	 */
	protected static boolean isValueSet(Object value) {
		if (value == null) return false;
		if ("".equals(value)) return false;
		return true;
	}
	
	private static boolean isParamSet(CustomConstraint constraint, String paramName) {
		EmsServerModel m = constraint.getValidationContext().getModel();
		JSONObject jo = m.getTibemsd();
		Object value = jo.get(paramName);
		return isValueSet(value);
	}
	
	/**
	 * The value passes if it is set itself, or if none of the named parameters is set. It fails
	 * only when it is empty while some related parameter has a value.
	 */
	protected boolean isConstraintValueValidInSet(CustomConstraint constraint, String[] paramSet) {
		if (isValueSet(constraint.getValue())) return true;
		for (String s : paramSet) {
			if (isParamSet(constraint, s)) {
				return false;
			}
		}
		return true;
	}
	
	protected static boolean isLdapAuthModeSet(CustomConstraint constraint) {
		EmsServerModel m = constraint.getValidationContext().getModel();
		
		JSONObject jo = m.getTibemsd();
		String auth_mode = (String) jo.get("user_auth");
		
		// The match is case-insensitive on a substring, so "LDAP" and "local,ldap" both turn the
		// LDAP checks on, and a missing user_auth turns them off.
		if (auth_mode == null  || ! auth_mode.toLowerCase().contains("ldap")) {
			return false;
		}
		return true;
	}
	
}
