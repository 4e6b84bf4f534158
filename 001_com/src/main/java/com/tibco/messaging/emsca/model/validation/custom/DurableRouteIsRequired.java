/*
 * When the value is Boolean.TRUE, reads the name of the JSON object on top of the shared call
 * stack, taken as the durable being validated. It fails with one error if that trimmed name is not
 * among the model's route names.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.ValidationContext;

import java.text.MessageFormat;
import java.util.List;

import org.json.simple.JSONObject;

public class DurableRouteIsRequired implements ICustomConstraint {

    @Override
    public boolean validate(CustomConstraint constraint) {
        ValidationContext ctx = constraint.getValidationContext();
        // Identity comparison: only the Boolean.TRUE instance passes this test, so a separate
        // Boolean object holding true is treated like false.
        if (constraint.getValue() == Boolean.TRUE) {
            JSONObject self = ctx.getCallStack().peek();
            String name = (String) self.get("name");
            if (name == null) {
                // A missing or blank name skips the route lookup and passes.
                name = "";
            }
            name = name.trim();
            if (!"".equals(name)) {
                List<String> routeNames = ctx.getModel().getRouteNames();
                if (!routeNames.contains(name)) {
                    String message =
                            "The durable ''{0}'' does not match any route names. When route is enabled, the name of the durable must match the name of a route.";
                    message = MessageFormat.format(message, name);
                    constraint.addValidationErrorResult(message);
                    return false;
                }
            }
        }

        return true;
    }

}
