/*
 * Accepts a property value whose string form is "true" or "false" in any letter case, and reports
 * any other value.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.KeyPath;

import java.text.MessageFormat;

import org.json.simple.JSONObject;

class BooleanConstraint extends AbstractConstraint {
    
    public BooleanConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
        super(keypath, property, value, constraint);
    }
    
    @Override
    public Type getType() {
        return Type.BOOLEAN;
    }

    @Override
    public boolean validateConstraint() {
        if (getValue()==null) {
            // A missing value passes; the base class checks requiredness before this runs.
            return true;
        }
        // Lower-casing the string form lets Boolean.TRUE, "True" and "FALSE" all pass, while an
        // empty string with no default reaches here and fails.
        String v = getValue().toString().toLowerCase();
        if ("true".equals(v) || ("false".equals(v))) {
            return true;
        } else {
            String m = getDefaultErrorMessage();
            if (m==null) {
                m = "The value ''{0}'' for property {1} does not match ''true'' or ''false''.";
                m = MessageFormat.format(m, getValue(), getProperty());
            }
            addValidationResult(m);
            return false;
        }
    }
}
