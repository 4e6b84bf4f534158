package com.tibco.messaging.schema.registry;

import com.tibco.messaging.schema.model.CompatibilityBoolean;
import com.tibco.messaging.schema.model.CompatibilityString;
import com.tibco.messaging.schema.model.Schema;
import com.tibco.messaging.schema.model.SchemaHash;
import com.tibco.messaging.schema.model.SchemaID;
import com.tibco.messaging.schema.model.SchemaString;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Container for the schema registry web service methods.
 */
public interface SchemaRegistryService
{
    /** Returns the set of subjects. */
	@Headers(
	{
		"Accept: application/vnd.schemaregistry.v1+json",
		"Content-Type: application/json; charset=utf-8"
	})
	@GET("subjects")
	Call<String[]> getSubjects();

	/**
	 * Returns array of versions for a subject.
	 *
	 * @param subject Subject to query.
	 * @return Array of versions for the subject.
	 */
	@Headers(
	{
		"Accept: application/vnd.schemaregistry.v1+json",
		"Content-Type: application/json; charset=utf-8"
	})
	@GET("subjects/{subject}/versions")
    Call<int[]> getSubjectVersions(@Path("subject")String subject);

	/** Deletes the subject. */
	@Headers(
	{
		"Accept: application/vnd.schemaregistry.v1+json",
		"Content-Type: application/json; charset=utf-8"
	})
	@DELETE("subjects/{subject}")
    Call<int[]> deleteSubject(@Path("subject")String name);

	/** Returns a schema by versions. */
	@Headers(
	{
		"Accept: application/vnd.schemaregistry.v1+json",
		"Content-Type: application/json; charset=utf-8"
	})
	@GET("subjects/{subject}/versions/{version}")
    Call<Schema> getSchema(@Path("subject") String subject, @Path("version") String version);

    /** Returns the schema by id. */
	@Headers(
	{
	    "Accept: application/vnd.schemaregistry.v1+json",
	    "Content-Type: application/json; charset=utf-8"
	})
	@GET("schemas/ids/{id}")
	Call<SchemaString> getSchema(@Path("id")SchemaID id);

	/** Registers the schema under the subject and returns its id. */
	@Headers(
	{
	    "Accept: application/vnd.schemaregistry.v1+json",
	    "Content-Type: application/json; charset=utf-8"
	})
	@POST("subjects/{subject}/versions")
	Call<SchemaID> putSchema(@Path("subject") String subject, @Body SchemaString schema);

	/** Looks up a schema under the subject by its content. */
	@Headers(
	{
	    "Accept: application/vnd.schemaregistry.v1+json",
	    "Content-Type: application/json; charset=utf-8"
	})
	@POST("subjects/{subject}")
	Call<Schema> getSchema(@Path("subject") String subject, @Body SchemaString schema);

	/** Deletes the specific version. */
	@Headers(
	{
		"Accept: application/vnd.schemaregistry.v1+json",
		"Content-Type: application/json; charset=utf-8"
	})
	@DELETE("subjects/{subject}/versions/{version}")
	Call<Integer> deleteSubjectVersion(@Path("subject") String subject, @Path("version") String version);

	/** Check compatibility with AVRO schema against version retrieved from the schema registry. */
	@Headers(
	{
		"Accept: application/vnd.schemaregistry.v1+json",
		"Content-Type: application/json; charset=utf-8"
	})
	@POST("compatibility/subjects/{subject}/versions/{version}")
	Call<CompatibilityBoolean> isSchemaCompatible(@Body SchemaString schema, @Path("subject") String subject, @Path("version") String schemaRegistryVersion);

    /** Sets the global compatibility. */
    @Headers(
    {
        "Accept: application/vnd.schemaregistry.v1+json",
        "Content-Type: application/json; charset=utf-8"
    })
    @PUT("config")
    Call<CompatibilityString> setGlobalCompatibility(@Body CompatibilityString compatibility);

    /** Gets the global compatibility. */
    @Headers(
    {
        "Accept: application/vnd.schemaregistry.v1+json",
        "Content-Type: application/json; charset=utf-8"
    })
    @GET("config")
    Call<CompatibilityString> getGlobalCompatibility();

    /** Sets the subject compatibility. */
    @Headers(
    {
        "Accept: application/vnd.schemaregistry.v1+json",
        "Content-Type: application/json; charset=utf-8"
    })
    @PUT("config/{subject}")
    Call<CompatibilityString> setSubjectCompatibility(@Path("subject") String subject, @Body CompatibilityString compatibility);

    /** Gets the subject compatibility. */
    @Headers(
    {
        "Accept: application/vnd.schemaregistry.v1+json",
        "Content-Type: application/json; charset=utf-8"
    })
    @GET("config/{subject}")
    Call<CompatibilityString> getSubjectCompatibility(@Path("subject") String subject);

    /** Gets the hash for the schema. */
    @Headers(
    {
        "Accept: application/vnd.schemaregistry.v1+json",
        "Content-Type: application/json; charset=utf-8"
    })
    @POST("schemas/sha256")
    Call<SchemaHash> getSchemaHash(@Body SchemaString schema);

        /** Returns a schema by its SHA-256 hash. */
        @Headers(
        {
            "Accept: application/vnd.schemaregistry.v1+json",
            "Content-Type: application/json; charset=utf-8"
        })
        @GET("schemas/sha256/{hash}")
        Call<SchemaString> getSchema(@Path("hash") String hash);
}
