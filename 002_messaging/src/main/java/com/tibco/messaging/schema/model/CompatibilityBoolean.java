package com.tibco.messaging.schema.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wrapper object for the compatibility result.
 *
 */
public class CompatibilityBoolean
{
    /**
     * Gson maps the registry's "is_compatible" JSON key onto this field.
     */
    @SerializedName("is_compatible")
    @Expose
    private boolean isCompatible;

    /**
     * Constructor.
     * @param isCompatible Whether this schema is compatible with the version in the schema registry.
     */
    CompatibilityBoolean(final boolean isCompatible)
    {
        // Package-private, so code outside the model package cannot construct one and only reads
        // results through the getter.
        this.isCompatible = isCompatible;
    }

    /**
     * Checks whether the results is compatible.
     *
     * @return True of the schema was compatible; false otherwise.
     */
    public boolean getIsCompatible()
    {
        return isCompatible;
    }

    /**
     * Sets the value for is compatible.
     *
     * @param isCompatible New value for is compatible.
     */
    public void setIsCompatible(final boolean isCompatible)
    {
        this.isCompatible = isCompatible;
    }

    /**
     * Returns true if schemas are compatible; false otherwise.
     *
     * @return String representation of the compatibility.
     */
    @Override
    public String toString()
    {
        // Gives the literal "true" or "false", the same text as Boolean.toString.
        return isCompatible ? "true" : "false";
    }
}
