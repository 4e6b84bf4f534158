package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.ValidationContext;

import java.text.MessageFormat;

/**
 * For fault tolerant configurations with authorization enabled, validates that
 * a user with the same name as the server exists.
 * 
 * If the user is missing and authentication is local only, this is an error.
 * Otherwise the user may be authenticated externally (JAAS or LDAP), which
 * only gives a warning.
 */
public class UserListValidation implements ICustomConstraint {
   
   static boolean isLocalAuthOnly(ValidationContext ctx) {
      String v = (String)ctx.getModel().getTibemsd().get("user_auth");
      // An unset or empty user_auth counts as local-only. Any other value, such as "local,ldap",
      // counts as allowing external authentication.
      return (v == null || "".equals(v) || "local".equals(v));
   }
   
   static boolean userExists(ValidationContext ctx, String userName) {
      if (userName == null) return false;
      return ctx.getAllUserNames().contains(userName);
   }
  
   static boolean shouldValidate(ValidationContext ctx) {
     EmsServerModel model = ctx.getModel();
     if (! model.isFT()) return false;  // If not FT, then nothing to do
     
     Object auth = model.getTibemsd().get("authorization");
     // Only null or Boolean.FALSE skip the check. Any other value, even a non-Boolean one, enables
     // it.
     if (auth == null || Boolean.FALSE.equals(auth)) {
       return false;  // If no auth, do not validate the user list
     }
     return true;
   }
  
   @Override
   public boolean validate(CustomConstraint constraint) {
      ValidationContext ctx = constraint.getValidationContext();
     
      if (!shouldValidate(ctx)) return true;
     
      String serverName = (String)ctx.getModel().getTibemsd().get("server");
      // Without a server name there is no user name to look for, so the constraint passes.
      if (serverName == null) return true;
     
      if (userExists(ctx, serverName)) return true;
     
      // The server user's absence is an error only under local-only authentication; otherwise it
      // is a warning.
      if (isLocalAuthOnly(ctx)) {
        // With local authentication only, the server user must be configured locally.
        String m = MessageFormat.format("User {0} is not configured locally. Fault tolerant configurations with authorization require a user with the same name as the server.", serverName);
        constraint.addValidationErrorResult(m);
      }
      else {
        // The user may be authenticated externally, so only warn.
        String m = MessageFormat.format("User {0} is not configured locally and must be authenticated through JAAS or LDAP. Fault tolerant configurations with authorization require a user with the same name as the server.", serverName);
        constraint.addValidationWarningResult(m);
      }
     
      // Both branches return false, so a warning-only outcome still fails the constraint.
      return false;
     
   }

}
