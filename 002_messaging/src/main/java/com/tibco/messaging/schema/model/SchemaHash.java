package com.tibco.messaging.schema.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * SHA-256 of a schema's text, in hexadecimal, by which the schema can be looked up.
 */
public class SchemaHash
{
    @SerializedName("hash")
    @Expose
    private String hash;
}
