/*
 * Checks a JSON array of listen entries on appliance models, counting as uplinks the entries that
 * have no ft_active key or have it set to false; at least one uplink is needed. Non-appliance
 * models pass at once, while a null array fails without adding any result.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** At least one listen without ft_active key, or ft_active set to false must be specified.
 */
public class ApplianceListensAreValid implements ICustomConstraint {

    @Override
    public boolean validate(CustomConstraint constraint) {
        int uplinkCount = 0;

        if (!constraint.getValidationContext().getModel().isAppliance()) {
            return true;
        }

        JSONArray listens = (JSONArray) constraint.getValue();

        if (listens == null) {
            return false;
        }

        String constraintProp = constraint.getProperty();
        // Only the secondary_listens property may be empty; an empty array under any other
        // property reaches the count below with zero uplinks and fails.
        if ((constraintProp != null) && (constraintProp.compareTo("secondary_listens") == 0)) {
            if (listens.isEmpty()) {
                return true; // the secondary listens are optional...
            }
        }

        int max = listens.size();
        for (int i = 0; i < max; i++) {
            // Each element is cast to JSONObject, so an entry that is not an object throws
            // ClassCastException.
            JSONObject jo = (JSONObject) listens.get(i);
            Object value = jo.get("ft_active");

            // NULL or explicitly false implies an uplink URL.
            if ((value == null) || Boolean.FALSE.equals(value)) {
                uplinkCount++;
            }
        }

        if (uplinkCount == 0) {
            constraint.addValidationErrorResult("An appliance needs at least one uplink URL specified.");
            return false;
        }

        return true;
    }
}
