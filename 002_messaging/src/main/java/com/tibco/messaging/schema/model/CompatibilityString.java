package com.tibco.messaging.schema.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wrapper object around a string to indicate compatibility with other Schema version within the registry.
 *
 */
public class CompatibilityString
{
    @SerializedName("compatibility")
    @Expose
    private String compatibility;
    /**
     * The response may carry the setting under either key, so both are kept and the getter picks
     * one.
     */
    @SerializedName("compatibilityLevel")
    @Expose
    private String compatibilityLevel;

    /**
     * Constructor.
     *
     * @param compatibility Compatibility to apply.
     */
    public CompatibilityString(final String compatibility)
    {
        // Only "compatibility" is set here. compatibilityLevel stays null, and Gson by default
        // drops null fields from a request body.
        this.compatibility = compatibility;
    }

    /**
     * Returns compatibility value.
     *
     * @return String representation of the compatibility.
     */
    public String getCompatibility()
    {
        // "compatibility" wins. compatibilityLevel is used only when compatibility is null. If
        // both are null, this returns null.
        return compatibility != null ? compatibility : compatibilityLevel;
    }

    /**
     * Sets the compatibility.
     *
     * @param compatibility new Compatibility to apply.
     */
    public void setCompatibility(final String compatibility)
    {
        // Setting null makes the getter fall back to compatibilityLevel.
        this.compatibility = compatibility;
    }

    /** Returns the string representation of this compatibility setting.
     *
     * @return String representation of the compatibility.
     */
    @Override
    public String toString()
    {
        return compatibility != null ? compatibility : compatibilityLevel;
    }
}
