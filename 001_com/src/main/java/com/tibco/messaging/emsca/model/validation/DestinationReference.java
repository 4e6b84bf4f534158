/*
 * Checks destination names against the option list gathered by the base reference constraint. A
 * value is accepted on an exact match, on the $sys.monitor. prefix, or when DestinationMatcher
 * matches it against any option.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.DestinationMatcher;
import com.tibco.messaging.emsca.util.KeyPath;

import java.text.MessageFormat;
import java.util.List;

import org.json.simple.JSONObject;

public class DestinationReference extends ReferenceConstraint {

    public DestinationReference(KeyPath keypath, String property, Object value, JSONObject constraint) {
        super(keypath, property, value, constraint);
    }

    @Override
    protected boolean valuesMatch(List<String> options, List<String> values) {
        boolean retVal = true;
        // Every value is checked and each miss adds its own result, so one call reports all
        // unmatched destinations; an empty values list returns true.
        for (String value : values) {
            boolean matchedOne = options.contains(value) || value.startsWith("$sys.monitor.");
            if (!matchedOne) {
                // Fall back to wildcard matching against each option.
                for (String option : options) {
                    if (DestinationMatcher.isMatch(value, option)) {
                        matchedOne = true;
                        break;
                    }
                }

            }
            if (!matchedOne) {
                String m = getDefaultErrorMessage();
                if (m == null) {
                    // Doubled quotes are MessageFormat's escape for a literal single quote around
                    // each argument.
                    m = "The destination ''{0}'' in property ''{1}'' " + "didn''t match available destinations in "
                            + listPath + ".";
                    m = MessageFormat.format(m, value, getProperty());
                }
                addValidationResult(m);
                retVal = false;
            }
        }
        return retVal;
    }

    @Override
    public IConstraint.Type getType() {
        return Type.DESTINATION_REFERENCE;
    }

}
