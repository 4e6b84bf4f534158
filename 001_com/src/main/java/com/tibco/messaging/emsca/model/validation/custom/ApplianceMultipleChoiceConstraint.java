/*
 * On appliance models, splits a comma-separated string value and checks each trimmed part against
 * the list stored under constraint_choices in the constraint definition. Every part that is not in
 * that list goes into a set. One result is then added naming those parts, the property and the
 * allowed choices, unless a default error message is set, in which case that message is used
 * instead. A null or empty value, or a non-appliance model, passes.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplianceMultipleChoiceConstraint implements ICustomConstraint {

    @Override
    public boolean validate(CustomConstraint constraint) {
        boolean ok = true;
        EmsServerModel model = constraint.getValidationContext().getModel();
        List<String> options =
                (List<String>) constraint.getConstraint().get("constraint_choices");
        if (model.isAppliance()) {
            Object value = constraint.getValue();
            if ((value == null) || "".equals(value)) {
                return true;
            }
            Set<String> badOptions = new HashSet<>();
            // Example: "a, b,,c" with choices [a, c] splits into a, b, an empty string and c; b
            // and the empty string are bad, and join shows the empty one as ''.
            String[] split = ((String) constraint.getValue()).split(",");
            for (String option : split) {
                option = option.trim();
                boolean retVal = options.contains(option);
                if (!retVal) {
                    badOptions.add(option);
                }
            }
            if (badOptions.size() > 0) {
                String ms = constraint.getDefaultErrorMessage();
                if (ms == null) {
                    if (badOptions.size() > 1) {
                        ms = "The values {0} in property {1} do not match valid option(s): {2}.";
                    } else {
                        ms = "The value {0} for property {1} does not match valid option(s): {2}.";
                    }
                    ms = MessageFormat.format(ms, join(new ArrayList<String>(badOptions)), constraint.getProperty(),
                            join(options));
                }
                constraint.addValidationResult(ms);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Builds comma-separated text with empty strings shown as '' so they stay visible; null gives
     * an empty string.
     */
    private String join(List<String> values) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            if ("".equals(v)) {
                v = "''";
            }
            sb.append(v);
        }
        return sb.toString();
    }
}
