/*
 * When user_auth mentions LDAP, requires this static-group parameter to be set if any of the
 * static group attribute, class or member attribute parameters is set in tibemsd.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

public class LdapStaticGroupParameterValidation extends LdapParameterValidation implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		if (isLdapAuthModeSet(constraint)) {
			// These three settings must be given together. An empty value fails only when at least
			// one of them is set.
			String[] params = new String[] { "ldap_static_group_attribute", "ldap_static_group_class", "ldap_static_member_attribute" };
			if ( ! isConstraintValueValidInSet(constraint, params)) {
				constraint.addValidationErrorResult("Missing LDAP parameter '" + constraint.getProperty() + "' when other static group parameters are set.");
				return false;
			}
		}
		return true;
	}

}
