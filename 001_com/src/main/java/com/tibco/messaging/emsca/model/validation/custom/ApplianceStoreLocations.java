/*
 * On appliance models, parses the value as an appliance store and fails with one error when the
 * store names a location that is not among the model's store locations. A value that parses to
 * null, a store with no location, or a non-appliance model passes.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.util.ApplianceStore;

import java.util.Set;

public class ApplianceStoreLocations implements ICustomConstraint {

    @Override
    public boolean validate(CustomConstraint constraint) {
        boolean retVal = true;
        EmsServerModel model = constraint.getValidationContext().getModel();
        if (model.isAppliance()) {
            // Membership is an exact string match against this set.
            Set<String> applianceOptionsStorePaths = model.getStoreLocations();
            ApplianceStore store = ApplianceStore.parse((String) constraint.getValue());
            if (store != null) {
                String location = store.getLocation();
                if ((location != null) && !applianceOptionsStorePaths.contains(location)) {
                    constraint
                            .addValidationErrorResult("The location specified for the store was not found or doesn't exist.");
                    retVal = false;
                }
            }
        }
        return retVal;
    }

}
