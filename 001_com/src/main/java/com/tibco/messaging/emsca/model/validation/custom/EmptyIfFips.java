/*
 * Warns when the property has any non-null value while the server's tibemsd settings have
 * fips140-2 set to Boolean true. The check then returns false even though the result it adds is a
 * warning, not an error.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

import java.text.MessageFormat;

import org.json.simple.JSONObject;

public class EmptyIfFips implements ICustomConstraint {

    @Override
    public boolean validate(CustomConstraint constraint) {
        Object value = constraint.getValue();
        if (value != null) {
            JSONObject tibemsd = constraint.getValidationContext().getModel().getTibemsd();
            // A missing key or a non-Boolean value counts as not enabled.
            Object fips = tibemsd.get("fips140-2");
            if (Boolean.TRUE.equals(fips)) {
                String message = "{0} should not be set when fips140-2 is enabled on the server.";
                message = MessageFormat.format(message, constraint.getProperty());
                constraint.addValidationWarningResult(message);
                return false;
            }
        }
        return true;
    }

}
