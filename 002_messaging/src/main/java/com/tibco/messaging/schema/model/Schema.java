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

    public Schema(final String subject, final int version, final int id, final String schema)
    {
        this.subject = subject;
        this.version = version;
        this.id = id;
        this.schema = schema;
    }

    public String getSubject()
    {
        return subject;
    }

    public int getVersion()
    {
        return version;
    }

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
