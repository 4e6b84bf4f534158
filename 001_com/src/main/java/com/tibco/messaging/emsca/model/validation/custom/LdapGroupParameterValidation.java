/*
 * When user_auth mentions LDAP, requires this group parameter to be set if any of the listed group
 * scope, base DN or filter parameters is set in tibemsd.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

public class LdapGroupParameterValidation extends LdapParameterValidation implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		if (isLdapAuthModeSet(constraint)) {
			// The three settings form one group. The constraint value may be empty only if all
			// three are unset.
			String[] params = new String[] { "ldap_group_scope", "ldap_group_base_dn",  "ldap_group_filter" };
			if ( ! isConstraintValueValidInSet(constraint, params)) {
				constraint.addValidationErrorResult("Missing LDAP parameter '" + constraint.getProperty() + "' when other group parameters are set.");
				return false;
			}
		}
		return true;
	}

}
