/*
 * Requires ldap_credential in the server's top-level settings whenever the checked value, the LDAP
 * principal, is non-empty.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

import org.json.simple.JSONObject;

public class RequireLdapPasswordIfPrincipalIsSet implements ICustomConstraint {

	/**
	 * If the ldap principal is set, then the ldap password (ldap_credential) must be set.
	 * 
	 */
	public RequireLdapPasswordIfPrincipalIsSet() {}
	
	@Override
	public boolean validate(CustomConstraint constraint) {
		
		Object value = constraint.getValue();
		if(value != null) {
			String sv = value.toString();
			// An empty principal counts as unset, so no credential is needed.
			if(sv.length() > 0) {
				EmsServerModel m = constraint.getValidationContext().getModel();
				JSONObject jo = m.getTibemsd();
				// Only presence is checked, so an empty credential string still passes.
				Object credential = jo.get("ldap_credential");
				if(credential == null) {
					constraint.addValidationErrorResult("The ldap_credential (password) field must be set.");
					return false;
				}	
			}
		}
		return true;
	}
}
