package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.ValidationResult;

import java.util.List;

/**
 * The constraint interface
 *
 * Constraints are classes that enforce rules on data. There's one for each type
 * of constraint, such as a NUMBER constraint or a STRING constraint.
 *
 * In the metamodel a constraint is a JSON object with special keys in it.
 * constraint_type is the type of the constraint. The other constraint_ keys
 * configure the constraint.
 *
 * The constraint parses and caches the data it's supposed to correspond to and
 * then provides its own utility function.
 */
public interface IConstraint {

    /**
     * The factory used to create constraints from the JSON specification in
     * the data.
     */
    public static IConstraintFactory FACTORY = new ConstraintFactory();

    /**
     * The token to replace in the error message with the configuration name.
     */
    public static String CONF_NAME_TOKEN = "{$CONF_NAME}";

    /**
     * The token to replace in the error message with the value.
     */
    public static String VALUE_TOKEN = "{$VALUE}";

    /**
     * The token to replace in the error message with the key name
     */
    public static String KEYPATH_TOKEN = "{$KEY_PATH}";

    // Well known constraint fields
    public static String NODE_REQUIRED = "constraint_node_required";

    /**
     * Names a Type constant. The factory upper-cases it before the lookup.
     */
    public static String TYPE_KEY = "constraint_type";

    public static String CONSTRAINT_DEFAULT_KEY = "constraint_default";

    public static String CONSTRAINT_REQUIRED_KEY = "constraint_required";

    public static String CONSTRAINT_ERROR_LEVEL_KEY = "constraint_error_level";

    public static String CONSTRAINT_URL_KEY = "constraint_url";

    public static String CONSTRAINT_URL_PROPERTY_NAME_KEY = "constraint_url_property_name";

    public static String CONSTRAINT_SKIP_SELF_KEY = "constraint_skip_self";

    /* The error message constraint is used when the constraint fails,
     * it's used instead of the default error message. The string is formatted
     * according to the MessageFormat API, which uses numbered parameters
     * inside the string.
     */
    public static String CONTRAINT_ERROR_MESSAGE = "constraint_error_message";

    public static String CONSTRAINT_RANGE_KEY = "constraint_range";

    public static String CONSTRAINT_CHOICES_KEY = "constraint_choices";

    public static String CONSTRAINT_PROTOTYPE_KEY = "constraint_prototype";

    public static String CONSTRAINT_PROTOTYPE_FILTER_KEY = "constraint_prototype_filter";

    public static String CONSTRAINT_FILTER_KEY = "constraint_filter_key";

    public static String CONSTRAINT_FILTER_VALUE = "constraint_filter_value";

    public static String CONSTRAINT_ALLOW_KEY = "constraint_allow";

    /**
     * DataConstraint ignores this key and uses its own fixed unit list.
     */
    public static String CONSTRAINT_UNITS_KEY = "constraint_units";

    /**
     * For data constraints this must be an exact Data constant name (BYTES, KB, MB or GB).
     * Otherwise BYTES is used.
     */
    public static String CONSTRAINT_DEFAULT_UNITS_KEY = "constraint_default_units";

    public static String CONSTRAINT_MAXLEN_KEY = "constraint_maxlen";

    public static String CONSTRAINT_REGEX = "constraint_regex";

    public static String CONSTRAINT_LIST_PATH = "constraint_list_path";

    public static String CONSTRAINT_NAME_PROPERTY = "constraint_name_property";


    /**
     * Indicates whether multiple values are allowed when the field is set.
     *
     * This is used for comma delimited fields.
     */
    public static String CONSTRAINT_ALLOW_MULTIPLE_VALUES = "constraint_allow_multiple_values";

    /**
     * Indicates whether empty (null or 0 length) fields are allowed.
     * This switch should indicate if a null field should be included
     * in validation checking.
     */
    public static String CONSTRAINT_ALLOW_EMPTY = "constraint_allow_empty";

    /**
     * An Array constraint indicates that the field should be
     * equal to a member of the specified array.
     */
    public static String CONSTRAINT_LIST = "constraint_list";

    /**
     * A fully qualified class name loaded with Class.forName. The class must implement
     * ICustomConstraint and have a no-argument constructor.
     */
    public static String CONSTRAINT_CLASS = "constraint_class";


    public static String CONSTRAINT_SHORT_CIRCUIT = "constraint_short_circuit";

    /**
     * The enumeration of known types.
     */
    public enum Type {
        /**
         * ConstraintFactory maps every constant except NULL to its own class. Any constant without
         * a case there gets a no-op NullConstraint, so a new constant needs a matching case.
         */
        AND,
        ARRAY,
        BOOLEAN,
        CHOICE,
        REFERENCE,
        DESTINATION_REFERENCE,
        MULTIPLE_CHOICE,
        NUMBER,
        STRING,
        /**
         * DATA values and bounds are compared as byte counts.
         */
        DATA,
        TIME,
        /**
         * EMSURL accepts single, comma-separated fault-tolerant and pipe-separated load-balanced
         * URLs.
         */
        EMSURL,
        /**
         * Selects a constraint that performs no check.
         */
        NULL,
        NOT_NULL,
        CUSTOM
    }
    /**
     * Initializes the constraint. This constraint will parse and do checking to
     * fail fast in the case of problems with the supplied constraint data. The
     * information is in the json data. This prepares for the constraint calls.
     * This is called when this constraint object is created using the FACTORY.
     */
    void init();

    /**
     * Evaluates the constraint. This method is called internally by the isValid.
     * isValid is meant as the public method and will find some cases when this
     * called and when not called.  This method might do several things
     * to validate the constraint. It may log error messages that appear to
     * the user. The level of the logging to determine if it's an error or a warning.
     *
     * @return If it returns false, then errors were found in the configuration.
     */
    boolean validateConstraint();

    /**
     * Verifies the validation constraint if it's enabled.
     * Public clients should call this method.
     *
     * If the constraint is disabled, then this constraint always returns true.
     * otherwise, it contains the results of the validateConstraint.
     *
     */
    boolean isValid(ValidationContext context);

    /**
     * Indicates the type of the constraint.
     *
     * @return the Type of the constraint.
     */
    Type getType();


    /**
     * Gets the validation errors after a constraint has been validated with a call to
     * isValid.
     */
    List<ValidationResult> getValidationResults();


    /**
     * Gets the preferred error level of the constraint.
     */
    ValidationResult.Level getErrorLevel();

}
