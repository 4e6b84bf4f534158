/*
 * Runs a user-supplied rule: init loads the class named by the spec's constraint_class key and
 * keeps an instance, and validateConstraint hands this constraint to that instance's validate.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.JSONPrettyPrinter;
import com.tibco.messaging.emsca.util.KeyPath;

import java.text.MessageFormat;

import org.json.simple.JSONObject;

public class CustomConstraint extends AbstractConstraint {

    protected ICustomConstraint custom;

    public CustomConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
        super(keypath, property, value, constraint);
    }

    @Override
    public boolean validateConstraint() {
        // If no instance was kept, validation fails: that covers a missing class name, a load
        // failure, and a class that does not implement ICustomConstraint.
        if (custom != null) {
            return custom.validate(this);
        }
        return false;
    }

    @Override
    public void init() {
        super.init();
        String cn = (String) constraint.get(CONSTRAINT_CLASS);
        if (cn == null) {
            String m = "For validation constraint: " + JSONPrettyPrinter.prettyPrint(constraint)
                    + " Java class is missing.";
            addValidationErrorResult(m);
            return;
        }
        try {
            // The class needs an accessible no-argument constructor; any Throwable from loading or
            // instantiating it becomes a validation error below instead of propagating.
            Class clazz = Class.forName(cn);
            if (clazz != null) {
                Object o = clazz.newInstance();
                if (o instanceof ICustomConstraint) {
                    custom = (ICustomConstraint) o;
                }
            }
        }
        catch (Throwable ex) {
            String m = "Error loading class {0} for constraint: {1}";
            m = MessageFormat.format(m, cn, JSONPrettyPrinter.prettyPrint(constraint));
            addValidationErrorResult(m);
        }
    }

    @Override
    public Type getType() {
        return Type.CUSTOM;
    }

}
