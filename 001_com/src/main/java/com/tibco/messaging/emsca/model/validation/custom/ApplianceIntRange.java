/*
 * On appliance models, rebuilds the key path, property, value and constraint definition as a
 * NumberConstraint and hands the range test to it; non-appliance models always pass.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.NumberConstraint;
import com.tibco.messaging.emsca.model.validation.Range;

/**
 * If model is an appliance, this checks the value against the numeric limits of the constraint.
 */
public class ApplianceIntRange implements ICustomConstraint {
    protected Range range;

    @Override
    public boolean validate(CustomConstraint constraint) {
        boolean retVal = true;
        EmsServerModel model = constraint.getValidationContext().getModel();
        if (model.isAppliance()) {
            NumberConstraint numberConstraint = new NumberConstraint(constraint.getKeypath(), constraint.getProperty(),
                    constraint.getValue(), constraint.getConstraint());
            // The number constraint is initialised before it validates, and only its boolean
            // result is used here; the error text added below comes from this class.
            numberConstraint.init();
            retVal = numberConstraint.validateConstraint();

            if (!retVal) {
                constraint.addValidationErrorResult(
                        "Valid values for the Maximum Connections property range from 1 to 10000 on the Appliance.");
            }
        }

        return retVal;
    }
}
