package com.tibco.messaging.schema.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Global id of a registered schema.
 */
public class SchemaID
{
    @SerializedName("id")
    @Expose
    private int id;

    public SchemaID(final int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    /**
     * The bare id: this is what goes into the request path.
     */
    @Override
    public String toString()
    {
        return Integer.toString(id);
    }
}
