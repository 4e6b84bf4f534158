package com.tibco.messaging.schema.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reference from a schema to a schema it uses: the referenced type's name, and the subject and version
 * under which the referenced schema is registered.
 */
public class SchemaReference
{
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("subject")
    @Expose
    private String subject;
    @SerializedName("version")
    @Expose
    private int version;

    public SchemaReference(final SchemaReference other)
    {
        this.name = other.name;
        this.subject = other.subject;
        this.version = other.version;
    }
}
