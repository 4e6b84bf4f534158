package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.ValidationResult;

/**
 * Encapsulates functions to validate EMS destinations.
 *
 * Users are warned of destination names the EMS server could reject.
 */
public class EmsDestination {

    /**
     * Limits on total name length and per-token length used by the checks below.
     */
    public static int TIBEMS_SUBJECT_MAX = 255;
    public static int TIBEMS_SUBJECT_TOKEN_MAX = 127;

    /**
     * @param destination
     *            The name of the destination. This could be a queue or topic.
     * @param isQueueName
     *            EMS users can create routing destinations and these are specified
     *            with '@'; the part from the last '@' on is ignored for queues.
     *
     * @return Null if the name is valid, otherwise the reason why the destination
     *         cannot be created. Names longer than 255 characters are an error;
     *         shorter names can still get a warning depending on the number of
     *         tokens.
     */
    public static ValidationResult isValidEmsDestinationName(String destination, boolean isQueueName) {
        // Null is an error. An empty string passes on to the token check and fails as an empty
        // element.
        if (destination == null) {
            return new ValidationResult(ValidationResult.Level.ERROR, "Destination names cannot be empty.");
        }

        // Strip @ before analyzing.
        if (isQueueName) {
            // For queues only, everything from the last '@' is dropped: "q@r" becomes "q". "a@b@c"
            // keeps "a@b" and fails the next check.
            int at = destination.lastIndexOf("@");
            if (at != -1) {
                destination = destination.substring(0, at);
            }
        }

        if (destination.indexOf('@') != -1) {
            return new ValidationResult(ValidationResult.Level.ERROR,
                    "Only routed queues are allowed to have '@' characters in their name.");
        }

        int len = destination.length();
        if (len > TIBEMS_SUBJECT_MAX) {
            return new ValidationResult(ValidationResult.Level.ERROR,
                    "Destination names cannot be longer than 255 characters with some characters reserved for internal use.");
        }
        // Leading and trailing dots must be caught before the split. String.split drops trailing
        // empty strings, so "a." would not yield an empty token.
        if (len > 0 && (destination.charAt(0) == '.' || destination.charAt(len - 1) == '.')) {
            return new ValidationResult(ValidationResult.Level.ERROR, "Destination cannot start nor end with '.'.");
        }

        // TODO: This doesn't deal with escaping the string, it probably needs to
        // if the event nodes are escaped.
        String[] tokens = destination.split("\\.");

        // A name with 64 tokens has 63 dots.
        if (tokens.length > 64) {
            return new ValidationResult(ValidationResult.Level.ERROR,
                    "Maximum number of tokens in a destination is 64.");
        }
        // Catches inner empty tokens such as "a..b", and a leading empty token if one remains.
        for (String token : tokens) {
            int segLen = token == null ? 0 : token.length();
            if (segLen == 0) {
                return new ValidationResult(ValidationResult.Level.ERROR,
                        "Destination names cannot have empty elements");
            }
            if (segLen > TIBEMS_SUBJECT_TOKEN_MAX) {
                return new ValidationResult(ValidationResult.Level.ERROR,
                        "Destination names cannot have elements longer than 127 characters in length.");
            }
        }

        // One token allows 127 characters, which the token check already enforces. Otherwise the
        // allowance is 250 minus the number of dots, for example 248 for three tokens.
        int maybeMaxCharacters = (tokens.length == 1) ? (TIBEMS_SUBJECT_TOKEN_MAX)
                : (250 - (tokens.length - 1));

        // Exceeding this gives only a warning, not an error.
        if (len > maybeMaxCharacters) {
            return new ValidationResult(ValidationResult.Level.WARNING,
                    "The number of tokens in a destination reduce the " + "length of the destination name. "
                            + "Given the number of tokens, the destination name " + "should be " + maybeMaxCharacters
                            + " or less or the EMS server could reject it.");
        }
        return null;
    }

}
