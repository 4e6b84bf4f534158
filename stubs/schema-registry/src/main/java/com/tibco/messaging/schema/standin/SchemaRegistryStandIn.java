/*
 * Stand-in for the schema registry, which can't be had: a small HTTP server with the four endpoints of
 * SchemaRegistryService (002_messaging) that SchemaRegistryCache calls, under /schema/v1/: register (checked for
 * BACKWARD compatibility with the latest version, the registry's default), look up by schema, version by number or
 * "latest", schema by id. Subjects, versions and schema ids (from 1) are kept in memory.
 * Port: first argument, or -Dschema.registry.port (default 13131).
 */
package com.tibco.messaging.schema.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaCompatibility;
import org.apache.avro.SchemaParseException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SchemaRegistryStandIn {
    static final String PREFIX = "/schema/v1/";
    private static final Gson gson = new Gson();

    private final List<String> schemaById = new ArrayList<String>();
    private final Map<String, Integer> idBySchema = new HashMap<String, Integer>();
    private final Map<String, List<Integer>> versions = new HashMap<String, List<Integer>>();
    private final HttpServer server;

    /** An error answer: HTTP status, registry error code and message. */
    static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;
        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public SchemaRegistryStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("schema.registry.port", "13131"));
        new SchemaRegistryStandIn(port).start();
        System.out.println("Schema registry stand-in on http://localhost:" + port + PREFIX);
    }

    private void handle(HttpExchange x) throws IOException {
        Object answer;
        int status = 200;
        try {
            String path = x.getRequestURI().getRawPath();
            if (!path.startsWith(PREFIX)) {
                throw new Failure(404, 404, "Not found");
            }
            String[] p = path.substring(PREFIX.length()).split("/");
            for (int i = 0; i < p.length; i++) {
                p[i] = URLDecoder.decode(p[i], "UTF-8");
            }
            synchronized (this) {
                answer = route(x.getRequestMethod(), p, read(x.getRequestBody()));
            }
        } catch (Failure f) {
            status = f.status;
            JsonObject error = new JsonObject();
            error.addProperty("error_code", f.code);
            error.addProperty("message", f.getMessage());
            answer = error;
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/vnd.schemaregistry.v1+json");
        x.sendResponseHeaders(status, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JsonObject read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.size() == 0 ? null : gson.fromJson(b.toString("UTF-8"), JsonObject.class);
    }

    private Object route(String method, String[] p, JsonObject body) throws Failure {
        // the route with its variable segments as '*'
        String variable = p[0].equals("subjects") ? "13" : p[0].equals("schemas") ? "2" : "";
        StringBuilder route = new StringBuilder(method).append(' ').append(p[0]);
        for (int i = 1; i < p.length; i++) {
            route.append('/').append(variable.indexOf('0' + i) >= 0 ? "*" : p[i]);
        }
        switch (route.toString()) {
        case "GET subjects/*/versions/*":
            return schema(p[1], version(p[1], p[3]));
        case "POST subjects/*/versions":
            return register(p[1], schemaText(body));
        case "POST subjects/*":
            return lookup(p[1], schemaText(body));
        case "GET schemas/ids/*":
            return schemaString(id(p[2]));
        default:
            throw new Failure(404, 404, "Not found");
        }
    }

    /** The schema in its canonical form; 422 when it is no Avro schema. */
    private static String schemaText(JsonObject body) throws Failure {
        if (body == null || !body.has("schema")) {
            throw new Failure(422, 42201, "Invalid schema");
        }
        try {
            return new Schema.Parser().parse(body.get("schema").getAsString()).toString();
        } catch (SchemaParseException e) {
            throw new Failure(422, 42201, "Invalid schema: " + e.getMessage());
        }
    }

    private int idFor(String text) {
        Integer id = idBySchema.get(text);
        if (id == null) {
            schemaById.add(text);
            id = schemaById.size();
            idBySchema.put(text, id);
        }
        return id;
    }

    private int id(String s) throws Failure {
        try {
            int id = Integer.parseInt(s);
            if (id >= 1 && id <= schemaById.size()) {
                return id;
            }
        } catch (NumberFormatException e) {
        }
        throw new Failure(404, 40403, "Schema not found");
    }

    private List<Integer> subject(String subject) throws Failure {
        List<Integer> ids = versions.get(subject);
        if (ids == null) {
            throw new Failure(404, 40401, "Subject not found");
        }
        return ids;
    }

    private int version(String subject, String version) throws Failure {
        List<Integer> ids = subject(subject);
        int v = version.equals("latest") || version.equals("-1") ? ids.size() : -2;
        try {
            v = v == -2 ? Integer.parseInt(version) : v;
        } catch (NumberFormatException e) {
            throw new Failure(422, 42202, "Invalid version");
        }
        if (v < 1 || v > ids.size()) {
            throw new Failure(404, 40402, "Version not found");
        }
        return v;
    }

    private JsonObject schema(String subject, int version) throws Failure {
        int id = subject(subject).get(version - 1);
        JsonObject r = new JsonObject();
        r.addProperty("subject", subject);
        r.addProperty("version", version);
        r.addProperty("id", id);
        r.addProperty("schema", schemaById.get(id - 1));
        return r;
    }

    private JsonObject schemaString(int id) {
        JsonObject r = new JsonObject();
        r.addProperty("schema", schemaById.get(id - 1));
        return r;
    }

    private JsonObject register(String subject, String text) throws Failure {
        List<Integer> ids = versions.get(subject);
        if (ids == null) {
            ids = new ArrayList<Integer>();
            versions.put(subject, ids);
        }
        Integer id = idBySchema.get(text);
        if (id == null || !ids.contains(id)) {
            if (!ids.isEmpty() && !canRead(new Schema.Parser().parse(text),
                    new Schema.Parser().parse(schemaById.get(ids.get(ids.size() - 1) - 1)))) {
                throw new Failure(409, 409, "Schema being registered is incompatible with an earlier schema");
            }
            // the id is given only now that the registration is accepted
            id = idFor(text);
            ids.add(id);
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        return r;
    }

    private JsonObject lookup(String subject, String text) throws Failure {
        List<Integer> ids = subject(subject);
        Integer id = idBySchema.get(text);
        if (id == null || !ids.contains(id)) {
            throw new Failure(404, 40403, "Schema not found");
        }
        return schema(subject, ids.indexOf(id) + 1);
    }

    private static boolean canRead(Schema reader, Schema writer) {
        return SchemaCompatibility.checkReaderWriterCompatibility(reader, writer).getType()
                == SchemaCompatibility.SchemaCompatibilityType.COMPATIBLE;
    }
}
