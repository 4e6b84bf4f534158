package com.tibco.messaging.schema.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wraps a string containing Avro schema JSON.
 * <p>
 * This is used as an HTTP body payload.
 *
 */
public class SchemaString
{
    /** The actual schema. */
    @SerializedName("schema")
    @Expose
    private String schema;

    /** References to other schemas. */
    @SerializedName("references")
    @Expose
    private SchemaReference[] references;

    /**
     * Constructor.
     *
     * @param schema Schema content (Avro schema JSON content)
     */
    public SchemaString(final String schema)
    {
        // With no references the field stays null, so Gson by default omits "references" and the
        // body holds only "schema".
        this(schema, null);
    }

    /**
     * Constructor.
     *
     * @param schema Schema content (Avro schema JSON content), and references to other schemas
     */
    public SchemaString(final String schema, final SchemaReference[] references)
    {
        this.schema = schema;
        // A null argument leaves the field null, not an empty array.
        if (references != null)
        {
            this.references = new SchemaReference[references.length];
            for (int i = 0; i < references.length; ++i)
        {
            // A new SchemaReference is built for each element, so this object never shares the
            // caller's array or its element instances.
            this.references[i] = new SchemaReference(references[i]);
        }
        }
    }

    /**
     * Returns the schema.
     *
     * @return Schema content (Avro schema JSON content).
     */
    public String getSchema()
    {
        return schema;
    }

    /**
     * Returns the references.
     *
     * @return The references to other schemas
     */
    public SchemaReference[] getReferences()
    {
        // Null stays null. Otherwise every call builds a fresh array of new SchemaReference
        // objects, so callers cannot change this object's references through the result.
        if (references != null)
        {
            SchemaReference[] returnedReferences = new SchemaReference[references.length];
            for (int i = 0; i < references.length; ++i)
            {
                returnedReferences[i] = new SchemaReference(references[i]);
            }
            return returnedReferences;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the string representation.
     *
     * @return String representation of this object.
     */
    @Override
    public String toString()
    {
        // Returns only the schema JSON, which may be null. References are left out.
        return this.schema;
    }
}
