/*
 * Combines child constraints built from the spec's constraint_list into one check that passes only
 * if every evaluated child passes. init must run first. It creates each child through
 * IConstraint.FACTORY with this constraint's key path, property and value, and validateConstraint
 * then runs each child against the shared ValidationContext.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.util.KeyPath;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AndConstraint extends AbstractConstraint {

    protected List<IConstraint> constraints;
    /**
     * Read from constraint_short_circuit; false when absent, so every child is evaluated.
     */
    protected boolean shortCircuit;

    public AndConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
        super(keypath, property, value, constraint);
    }

    @Override
    public boolean validateConstraint() {
        boolean retVal = true;
        for (IConstraint c : constraints) {
            if (c.isValid(context)) {
                continue;
            }
            retVal = false;
            List<ValidationResult> reports = c.getValidationResults();
            // Child messages are copied to the context's error list, not to this constraint's own
            // results.
            context.getErrors().addAll(reports);
            // With short-circuit on, children after the first failure are neither evaluated nor
            // reported.
            if (this.shortCircuit) {
                break;
            }
        }
        return retVal;
    }

    @Override
    public void init() {
        super.init();
        Boolean shortCircuit = (Boolean) constraint.get("constraint_short_circuit");
        if (shortCircuit != null) {
            this.shortCircuit = shortCircuit.booleanValue();
        }
        constraints = new ArrayList<IConstraint>();
        JSONArray andConstraints = (JSONArray) constraint.get("constraint_list");
        // Entries that ConstraintValidator.isConstraint rejects are skipped silently; each child
        // receives the value held when init runs.
        for (Object o : andConstraints) {
            if (ConstraintValidator.isConstraint(o)) {
                JSONObject spec = (JSONObject) o;
                IConstraint c = IConstraint.FACTORY.create(keypath, property, value, spec);
                constraints.add(c);
            }
        }
    }

    @Override
    public Type getType() {
        return Type.AND;
    }

}
