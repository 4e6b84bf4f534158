/*
 * Hands destination-name checking to EmsDestination, telling it whether the key path is a queue
 * path, and copies any returned issue onto the constraint at the same level. A null result means
 * the name is valid; any non-null result, even at INFO or DEBUG level, makes the check fail.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.model.EmsModelKeyPathUtils;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.EmsDestination;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

public class EmsDestinationNameConstraint implements ICustomConstraint {

    @Override
    public boolean validate(CustomConstraint constraint) {
        String destination = (String) constraint.getValue();
        // Any key path that is not a queue path is checked as a non-queue destination.
        ValidationResult validation = EmsDestination.isValidEmsDestinationName(destination,
                EmsModelKeyPathUtils.isQueuePath(constraint.getKeypath()));
        if (validation != null) {
            String message = validation.getIssue();
            ValidationResult.Level level = validation.getLevel();
            switch (level) {
                case ERROR:
                    constraint.addValidationErrorResult(message);
                    break;
                case WARNING:
                    constraint.addValidationWarningResult(message);
                    break;
                case INFO:
                    constraint.addValidationInfoResult(message);
                    break;
                case DEBUG:
                    constraint.addValidationDebugResult(message);
                    break;
                // Any other level is recorded as a warning.
                default:
                    constraint.addValidationWarningResult(message);
                    break;
            }
            return false;
        }
        return true;
    }

}
