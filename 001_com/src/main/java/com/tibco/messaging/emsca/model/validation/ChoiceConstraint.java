/*
 * Checks that a property value is one of the options listed in the spec's constraint_choices.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.KeyPath;

import java.text.MessageFormat;
import java.util.List;

import org.json.simple.JSONObject;

public class ChoiceConstraint extends AbstractConstraint  {
    /**
     * Read from the spec by an unchecked cast; entries are compared with the value by equals.
     */
    protected List<String> options;
    
    public ChoiceConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
        super(keypath, property, value, constraint);
    }

    @Override
    public boolean validateConstraint() {
        Object o = getValue();
        // Null and empty values pass; the base class checks requiredness.
        if (o==null || "".equals(o)) {
            return true;
        }
        // List.contains uses equals, so the match is exact and type-sensitive: Integer 1 does not
        // match option "1", and "queue" does not match "Queue".
        boolean retVal = options.contains(o);
        if (retVal==false) {
            String m = getDefaultErrorMessage();
            if (m==null) {
                // Joins the options with ", ", so options a and b give "a, b".
                StringBuilder sb = new StringBuilder();
                for (String v : this.options) {
                    if (sb.length()!=0) {
                        sb.append(", ");
                    }
                    sb.append(v);
                }
                m = "The value {0} for property {1} is not one of the valid options: {2}.";
                m = MessageFormat.format(m, getValue(), getKeypath()+"/"+getProperty(), sb.toString());
            }
            addValidationResult(m);
        }
        return retVal;
    }
    
    @Override
    public void init() {
        super.init();
        this.options = (List<String>) constraint.get("constraint_choices");
        if (this.options == null) {
            // A spec without choices fails at init rather than during validation.
            throw new IllegalArgumentException("constraint_choices configuration is missing from constraint.");
        }
    }

    @Override
    public Type getType() {
        return Type.CHOICE;
    }
}
