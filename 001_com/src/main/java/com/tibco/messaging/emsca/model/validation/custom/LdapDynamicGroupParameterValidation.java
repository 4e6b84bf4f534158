/*
 * When user_auth mentions LDAP, requires this dynamic-group parameter to be set if any of the
 * three dynamic-group parameters is set in tibemsd. A bare constraint value with none of them set
 * passes.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

public class LdapDynamicGroupParameterValidation extends LdapParameterValidation implements ICustomConstraint {

  @Override
  public boolean validate(CustomConstraint constraint) {
    if (isLdapAuthModeSet(constraint)) {
      // These three settings must be given together. An empty constraint value fails as soon as
      // any one of them has a value.
      String[] params = new String[] {
          "ldap_dynamic_group_attribute",
          "ldap_dynamic_group_class",
          "ldap_dynamic_member_url_attribute"
      };
      if ( ! isConstraintValueValidInSet(constraint, params)) {
        constraint.addValidationErrorResult("Missing LDAP parameter '" + constraint.getProperty() + "' when other dynamic group parameters are set.");
        return false;
      }
    }
    return true;
  }

}
