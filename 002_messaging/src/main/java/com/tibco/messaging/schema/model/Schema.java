package com.tibco.messaging.schema.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A schema as registered under a subject: subject, version, global id and the schema text.
 */
public class Schema
{
    @SerializedName("subject")
    @Expose
    private String subject;
    @SerializedName("version")
    @Expose
    private int version;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("schema")
    @Expose
    private String schema;

    public int getId()
    {
        return id;
    }

    public String getSchema()
    {
        return schema;
    }

    @Override
    public String toString()
    {
        return this.schema;
    }
}
