/*
 * Keeps Avro schemas and their ids in memory, and fetches or registers missing ones through
 * Retrofit services built in the constructor, one per configured URL, all sharing one HTTP client
 * with the chosen TLS trust and an optional basic-auth header. Each public lookup first checks
 * idsBySubject or schemasById, then hands a Request to ask, which tries the services in list
 * order. An unreachable registry passes the request to the next one, an error answer from body
 * stops at once, and a %cache% entry answers locally from the counter and version lists. Public
 * methods are synchronized, so the maps and the counter are guarded by the instance lock.
 */
package com.tibco.messaging.schema.registry;

import com.tibco.messaging.schema.model.Schema;
import com.tibco.messaging.schema.model.SchemaID;
import com.tibco.messaging.schema.model.SchemaString;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The serializers' schema registry client: caches schema ids and schemas, and asks the registries in the
 * order given until one answers.
 * <p>
 * The entry {@code %cache%} stands for no registry: there the schemas are kept and answered from this cache alone,
 * ids being given here.
 */
public class SchemaRegistryCache
{
    static final String CACHE_ONLY = "%cache%";

    /** one per URL; null for %cache% */
    private final List<SchemaRegistryService> services = new ArrayList<SchemaRegistryService>();
    /**
     * Per subject, the id each schema got there; remember fills it only when a subject is known,
     * so schemas fetched by id or by version land in schemasById alone.
     */
    private final Map<String, Map<org.apache.avro.Schema, Integer>> idsBySubject = new HashMap<String, Map<org.apache.avro.Schema, Integer>>();
    private final Map<Integer, org.apache.avro.Schema> schemasById = new HashMap<Integer, org.apache.avro.Schema>();
    /**
     * Cache-only version lists: per subject, the ids in the order putSchema added them, so version
     * n sits at index n-1.
     */
    private final Map<String, List<Integer>> cachedVersions = new HashMap<String, List<Integer>>();
    /**
     * Ids handed out by the %cache% entry start at 1, which leaves 0 free to mean no schema in
     * idOf and the getSchemaID methods.
     */
    private int nextCachedId = 1;

    /**
     * @param urls registry base URLs, each ending in '/', or %cache%
     * @param trustType everyone, file or string; null for the JVM's trust store
     */
    public SchemaRegistryCache(String[] urls, String trustType, String trustFile, String trustString,
                               final String username, final String password)
    {
        // One client is built and shared by every service, so the trust and authorization settings
        // apply to all URLs.
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        try
        {
            // A null trust manager leaves the client on the JVM's default trust.
            X509TrustManager trust = trustManager(trustType, trustFile, trustString);
            if (trust != null)
            {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[] { trust }, null);
                client.sslSocketFactory(ssl.getSocketFactory(), trust);
                if ("everyone".equalsIgnoreCase(trustType))
                {
                    client.hostnameVerifier((host, session) -> true);
                }
            }
        }
        catch (IOException | GeneralSecurityException e)
        {
            // A trust file or string that cannot be read, and an unknown trust type, both end
            // construction here.
            throw new IllegalArgumentException("Cannot set up the registry's trust: " + e.getMessage(), e);
        }
        if (username != null)
        {
            // A missing password is sent as empty; with no username, no Authorization header is
            // added.
            final String credentials = Credentials.basic(username, password == null ? "" : password);
            // The interceptor sets the same header on every request of every service.
            client.addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().header("Authorization", credentials).build()));
        }
        OkHttpClient http = client.build();
        for (String url : urls)
        {
            if (url.equals(CACHE_ONLY))
            {
                // The null entry is where ask stops and answers from memory, so any URL listed
                // after %cache% is never asked.
                services.add(null);
            }
            else
            {
                // Retrofit requires each base URL to end in '/' and throws on one that does not.
                services.add(new Retrofit.Builder().baseUrl(url).client(http)
                    .addConverterFactory(GsonConverterFactory.create()).build()
                    .create(SchemaRegistryService.class));
            }
        }
    }

    private static X509TrustManager trustManager(String trustType, String trustFile, String trustString)
        throws IOException, GeneralSecurityException
    {
        if (trustType == null)
        {
            return null;
        }
        if (trustType.equalsIgnoreCase("everyone"))
        {
            return new X509TrustManager()
            {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
        }
        InputStream pem;
        if (trustType.equalsIgnoreCase("file"))
        {
            pem = new FileInputStream(trustFile);
        }
        else if (trustType.equalsIgnoreCase("string"))
        {
            pem = new ByteArrayInputStream(trustString.getBytes(StandardCharsets.US_ASCII));
        }
        else
        {
            throw new IOException("Unknown trust type '" + trustType + "'");
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls initializes an empty key store; setCertificateEntry fails on a store
        // that was never loaded.
        store.load(null, null);
        try
        {
            int n = 0;
            // Every PEM certificate in the input becomes a trust anchor under the aliases cert0,
            // cert1 and so on; the stream is closed even when parsing fails.
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(pem))
            {
                store.setCertificateEntry("cert" + n++, c);
            }
        }
        finally
        {
            pem.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        // The first X509TrustManager from the factory is used; when there is none, the null return
        // falls back to default trust.
        for (TrustManager tm : tmf.getTrustManagers())
        {
            if (tm instanceof X509TrustManager)
            {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    /**
     * A null subject records only the id-to-schema direction; a later entry for the same key
     * replaces the earlier one.
     */
    private void remember(String subject, org.apache.avro.Schema schema, int id)
    {
        if (subject != null)
        {
            Map<org.apache.avro.Schema, Integer> ids = idsBySubject.get(subject);
            if (ids == null)
            {
                ids = new HashMap<org.apache.avro.Schema, Integer>();
                idsBySubject.put(subject, ids);
            }
            ids.put(schema, id);
        }
        schemasById.put(id, schema);
    }

    private Integer cachedId(String subject, org.apache.avro.Schema schema)
    {
        Map<org.apache.avro.Schema, Integer> ids = idsBySubject.get(subject);
        return ids == null ? null : ids.get(schema);
    }

    /** A registry's error answer: it ends the request, where a registry that can't be reached does not. */
    static class RegistryAnswer extends IOException
    {
        private static final long serialVersionUID = 1L;

        RegistryAnswer(String message)
        {
            super(message);
        }
    }

    /**
     * Maps an HTTP answer to a value: success gives the body, 404 gives null for callers to read
     * as not found, and any other code becomes a RegistryAnswer.
     */
    private static <T> T body(Response<T> response) throws IOException
    {
        if (response.isSuccessful())
        {
            return response.body();
        }
        if (response.code() == 404)
        {
            return null;
        }
        String message = response.errorBody() == null ? response.message() : response.errorBody().string();
        try
        {
            // Error bodies are read as JSON with a message field; when the body is not JSON or has
            // no such field, the runtime exception is caught and the raw text is kept.
            message = new Gson().fromJson(message, JsonObject.class).get("message").getAsString();
        }
        catch (RuntimeException notJson)
        {
            // the error body as it came
        }
        throw new RegistryAnswer("Schema registry answered " + response.code() + ": " + message);
    }

    /** A request to one registry; the cache-only entry answers with {@link #fromCache}. */
    private interface Request<T>
    {
        T ask(SchemaRegistryService service) throws IOException;

        T fromCache();
    }

    /** Asks the registries in order until one answers; an error answer ends the request too. */
    private <T> T ask(Request<T> request) throws IOException
    {
        // Holds the last failure from an unreachable registry, which is rethrown when none
        // answers; with an empty URL list the generic message is thrown instead.
        IOException failure = null;
        for (SchemaRegistryService service : services)
        {
            if (service == null)
            {
                return request.fromCache();
            }
            try
            {
                return request.ask(service);
            }
            catch (RegistryAnswer e)
            {
                // RegistryAnswer is caught before the general IOException clause, so an answering
                // registry's error is not hidden by trying the next one.
                throw e;
            }
            catch (IOException e)
            {
                failure = e;
            }
        }
        throw failure != null ? failure : new IOException("No schema registry configured");
    }

    /** Registers a schema under a subject, once. */
    public synchronized int putSchema(final String subject, final org.apache.avro.Schema schema) throws IOException
    {
        // The per-subject cache is checked first, so registering the same schema under the same
        // subject twice makes only one request.
        Integer id = cachedId(subject, schema);
        if (id != null)
        {
            return id;
        }
        return ask(new Request<Integer>()
        {
            public Integer ask(SchemaRegistryService service) throws IOException
            {
                SchemaID answer = body(service.putSchema(subject, new SchemaString(schema.toString())).execute());
                if (answer == null)
                {
                    // Here a 404 becomes an error that ends the request, rather than a null id.
                    throw new RegistryAnswer("Schema registry has no subject " + subject);
                }
                remember(subject, schema, answer.getId());
                return answer.getId();
            }

            public Integer fromCache()
            {
                // Reuses the id of an equal schema already known under any subject, so one schema
                // put under subjects a and b gets a single id; otherwise ids count up from 1.
                int id = idOf(schema);
                if (id == 0)
                {
                    id = nextCachedId++;
                }
                List<Integer> versions = cachedVersions.get(subject);
                if (versions == null)
                {
                    versions = new ArrayList<Integer>();
                    cachedVersions.put(subject, versions);
                }
                // Each new registration under a subject appends its id, so putting S1 and then S2
                // under subject x gives versions [1, 2], with S2 as latest.
                versions.add(id);
                remember(subject, schema, id);
                return id;
            }
        });
    }

    /** @return the id of a schema already known, 0 when there is none */
    private int idOf(org.apache.avro.Schema schema)
    {
        // A linear scan over all known schemas, compared with Schema.equals.
        for (Map.Entry<Integer, org.apache.avro.Schema> e : schemasById.entrySet())
        {
            if (e.getValue().equals(schema))
            {
                return e.getKey();
            }
        }
        return 0;
    }

    /** @return the id of the schema under the subject, or 0 when it is not registered there */
    public synchronized int getSchemaID(final String subject, final org.apache.avro.Schema schema) throws IOException
    {
        Integer id = cachedId(subject, schema);
        if (id != null)
        {
            return id;
        }
        return ask(new Request<Integer>()
        {
            public Integer ask(SchemaRegistryService service) throws IOException
            {
                // Asks whether this exact schema text is registered under the subject; a 404
                // yields 0.
                Schema answer = body(service.getSchema(subject, new SchemaString(schema.toString())).execute());
                if (answer == null)
                {
                    return 0;
                }
                remember(subject, schema, answer.getId());
                return answer.getId();
            }

            public Integer fromCache()
            {
                // In cache-only mode, a schema missing from idsBySubject was never put under this
                // subject, so the answer is 0.
                return 0;
            }
        });
    }

    /** @param version the version, -1 for the latest; @return the id, or 0 when there is none */
    public synchronized int getSchemaID(final String subject, final int version) throws IOException
    {
        // No local lookup comes first, so each call reaches the services; only the %cache% entry
        // answers from memory.
        return ask(new Request<Integer>()
        {
            public Integer ask(SchemaRegistryService service) throws IOException
            {
                // Any negative version asks for "latest".
                Schema answer = body(service.getSchema(subject, version < 0 ? "latest" : Integer.toString(version)).execute());
                if (answer == null)
                {
                    return 0;
                }
                // The returned schema is parsed and stored by id only, so a later getSchema with
                // this id needs no request.
                remember(null, new org.apache.avro.Schema.Parser().parse(answer.getSchema()), answer.getId());
                return answer.getId();
            }

            public Integer fromCache()
            {
                List<Integer> versions = cachedVersions.get(subject);
                // With versions [5, 7, 9], version 2 gives 7 and -1 gives 9, while 0 or 4 gives 0.
                if (versions == null || version == 0 || version > versions.size())
                {
                    return 0;
                }
                return versions.get(version < 0 ? versions.size() - 1 : version - 1);
            }
        });
    }

    /** @return the schema with this id, or null when there is none */
    public synchronized org.apache.avro.Schema getSchema(final int id) throws IOException
    {
        // Ids seen by any earlier call are answered from memory.
        org.apache.avro.Schema schema = schemasById.get(id);
        if (schema != null)
        {
            return schema;
        }
        return ask(new Request<org.apache.avro.Schema>()
        {
            public org.apache.avro.Schema ask(SchemaRegistryService service) throws IOException
            {
                // SchemaID's toString puts the bare number into the request path.
                SchemaString answer = body(service.getSchema(new SchemaID(id)).execute());
                if (answer == null)
                {
                    return null;
                }
                org.apache.avro.Schema parsed = new org.apache.avro.Schema.Parser().parse(answer.getSchema());
                remember(null, parsed, id);
                return parsed;
            }

            public org.apache.avro.Schema fromCache()
            {
                // Cache-only mode knows only the ids in schemasById, which were already checked
                // above, so any other id gives null.
                return null;
            }
        });
    }
}
