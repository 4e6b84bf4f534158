/*
 * Requires the constraint's value to be non-null and non-empty whenever user_auth mentions LDAP.
 * Otherwise every value passes.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

public class LdapRequireParameter extends LdapParameterValidation implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		if (isLdapAuthModeSet(constraint)) {
			if ( ! isValueSet(constraint.getValue())) {
				constraint.addValidationErrorResult("LDAP parameter '" + constraint.getProperty() + "' must be set.");
				return false;
			}
		}
		return true;
	}

}
