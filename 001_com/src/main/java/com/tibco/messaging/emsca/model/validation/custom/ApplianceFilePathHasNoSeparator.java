/*
 * Rejects a string value containing a forward slash, but only when the model is an appliance;
 * other models and a null value always pass, and a failure adds one error result.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

public class ApplianceFilePathHasNoSeparator implements ICustomConstraint {

    @Override
    public boolean validate(CustomConstraint constraint) {
        boolean retVal = true;

        EmsServerModel model = constraint.getValidationContext().getModel();
        if (model.isAppliance()) {
            String value = (String) constraint.getValue();
            // Only '/' is checked; a backslash passes.
            if ((value != null) && (value.indexOf('/') != -1)) {
                constraint.addValidationErrorResult("Appliance file names cannot have file separators.");
                retVal = false;
            }
        }

        return retVal;
    }

}
