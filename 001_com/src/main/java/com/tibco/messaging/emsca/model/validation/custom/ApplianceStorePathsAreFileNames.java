/*
 * On appliance models, parses the value as an appliance store and checks that it has a location
 * and a file name, and that the file name holds no '/'. Each failed check adds its own error, so a
 * store missing both the location and the file name yields two results; a value that parses to
 * null passes.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.util.ApplianceStore;

public class ApplianceStorePathsAreFileNames implements ICustomConstraint {

    @Override
    public boolean validate(CustomConstraint constraint) {
        boolean retVal = true;
        EmsServerModel model = constraint.getValidationContext().getModel();
        if (model.isAppliance()) {
            String value = (String) constraint.getValue();
            ApplianceStore store = ApplianceStore.parse(value);
            if (store != null) {
                String location = store.getLocation();
                if (location == null) {
                    constraint.addValidationErrorResult("Store location is not set.");
                    retVal = false;
                }

                String fileName = store.getFilename();
                if (fileName == null) {
                    constraint.addValidationErrorResult("Store file name cannot be empty.");
                    retVal = false;
                } else if (fileName.indexOf('/') != -1) {
                    constraint.addValidationErrorResult(
                            "Appliance file names cannot have file separators.");
                    retVal = false;
                }
            }
        }

        return retVal;
    }
}
