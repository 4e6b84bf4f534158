/*
 * Runs the admin server with no security options and checks the routes that need no managed
 * server: the GUI page and static files, configuration models stored as JSON, locks on them,
 * validation reports and the debug routes. All tests share one server and its data folder but use
 * their own configuration names. The configuration test releases its lock before it ends, and the
 * lock test releases every lock.
 */
package com.tibco.messaging.emsca;

import static org.junit.Assert.*;

import java.io.File;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The configuration, lock, page and debug jobs of the server with security off. */
public class ServerJobsTest {
    static TestServer server;
    /**
     * A format string whose %s fills tibemsd.server; with alpha it gives a model for server alpha
     * with queues q1 and q2, and edits replace q2.
     */
    static final String MODEL = "{\"model_version\":\"1.0\",\"tibemsd\":{\"server\":\"%s\"},\"queues\":[{\"name\":\"q1\"},{\"name\":\"q2\"}]}";

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Parses an answer body that holds a JSON object.
     */
    static JSONObject json(TestServer.Answer a) {
        return (JSONObject) JSONValue.parse(a.body);
    }

    @Test
    public void pages() throws Exception {
        TestServer.Answer root = server.get("/");
        // The root redirects with 302 to the GUI page at its #servers view.
        assertEquals(302, root.status);
        assertTrue(root.header("Location").endsWith("/gui/emsca#servers"));

        TestServer.Answer page = server.get("/gui/emsca");
        assertEquals(200, page.status);
        // The page must link the script bundle, contain the text 8.6.0 and have every {{
        // placeholder filled.
        assertTrue(page.body.contains("/js/jsall.js"));
        assertTrue(page.body.contains("8.6.0"));
        assertFalse(page.body.contains("{{"));
        // With security off the page is not read-only, and the API version header is 2.0.
        assertEquals("false", page.header("EMSCA-Read-Only"));
        assertEquals("2.0", page.header("EMSCA-API-Version"));
        TestServer.Answer again = server.request("GET", "/gui/emsca", null, null);
        // Two requests give the same Last-Modified, and sending it back as If-Modified-Since gets
        // 304 Not Modified.
        assertEquals(page.header("Last-Modified"), again.header("Last-Modified"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://localhost:" + server.port + "/gui/emsca").openConnection();
        c.setRequestProperty("If-Modified-Since", page.header("Last-Modified"));
        assertEquals(304, c.getResponseCode());

        TestServer.Answer js = server.get("/js/jsall.js");
        assertEquals(200, js.status);
        assertTrue(js.body.contains("hashchange"));
        assertEquals(200, server.get("/css/cssall.css").status);
        // A missing image is 404, but a path no route matches is 400.
        assertEquals(404, server.get("/img/none.png").status);
        assertEquals(400, server.get("/no/such/route").status);
        TestServer.Answer debug = server.get("/debug");
        // GET /debug redirects with 302.
        assertEquals(302, debug.status);
        assertEquals(418, server.request("POST", "/debug/teapot/418", "{}").status);
    }

    @Test
    public void configurations() throws Exception {
        // PUT of a new configuration answers 201, while the PUT of an existing one below answers
        // 200.
        assertEquals(201, server.request("PUT", "/servers/alpha/", String.format(MODEL, "alpha")).status);
        TestServer.Answer list = server.get("/servers/");
        assertTrue(list.body, list.body.contains("\"alpha\""));
        // The stored model keeps queue order, so index 1 is q2.
        assertEquals("q2", ((JSONObject) ((JSONArray) json(server.get("/servers/alpha/")).get("queues")).get(1)).get("name"));
        // A path below the configuration reads one value as plain text; a path to no value is 404,
        // as is an unknown configuration.
        assertEquals("alpha", server.get("/servers/alpha/tibemsd/server").body);
        assertEquals(404, server.get("/servers/alpha/nothing/here").status);
        assertEquals(404, server.get("/servers/missing/").status);

        // edit under a lock: the lock copy changes, the shared file only with ?original untouched
        assertEquals(201, server.request("POST", "/locks/alpha/", null).status);
        String edited = String.format(MODEL, "alpha").replace("q2", "q3");
        assertEquals(200, server.request("PUT", "/servers/alpha/", edited).status);
        // /servers and /data show the lock copy with q3, while ?original and /emscadata still show
        // q2.
        assertTrue(server.get("/servers/alpha/").body.contains("q3"));
        assertTrue(server.get("/servers/alpha/?original").body.contains("q2"));
        assertTrue(server.get("/data/alpha/").body.contains("q3"));
        assertTrue(server.get("/emscadata/alpha/").body.contains("q2"));
        // A locked configuration cannot be deleted: 409 Conflict.
        assertEquals(409, server.request("DELETE", "/servers/alpha/", null).status);
        assertEquals(200, server.request("DELETE", "/locks/alpha/", null).status);

        // duplicate=beta copies alpha to beta, then rename=gamma moves beta, leaving gamma.ems and
        // no beta.ems in the working folder.
        assertEquals(201, server.request("POST", "/servers/alpha/?duplicate=beta", null).status);
        assertEquals(201, server.request("POST", "/servers/beta/?rename=gamma", null).status);
        assertTrue(new File(server.data, "working/gamma.ems").exists());
        assertFalse(new File(server.data, "working/beta.ems").exists());
        assertEquals(200, server.request("DELETE", "/servers/gamma/", null).status);
        assertEquals(404, server.get("/servers/gamma/").status);
        // A name with a space, sent as %20, is refused with 400.
        assertEquals(400, server.request("PUT", "/servers/bad%20name/", String.format(MODEL, "x")).status);
    }

    @Test
    public void validation() throws Exception {
        // The PUT's answer is not checked; the validation report for this model counts one issue
        // and mentions empty elements.
        server.request("PUT", "/servers/zeta/", "{\"model_version\":\"1.0\",\"tibemsd\":{\"server\":\"zeta\","
                + "\"primary_listens\":[{\"url\":\"tcp://localhost:7222\"}]},\"queues\":[{\"name\":\"bad..name\"}]}");
        JSONObject report = json(server.get("/validations/zeta/"));
        assertEquals(1L, report.get("count"));
        assertTrue(report.toString().contains("empty elements"));
        // urlfilter narrows the report to the edit path of queue bad..name, whose highest level is
        // ERROR.
        assertEquals("ERROR", json(server.get("/validations/zeta/?urlfilter=queues=bad..name/edit")).get("maxLevel"));
        // Validating a configuration that does not exist is 404.
        assertEquals(404, server.get("/validations/nothing/").status);
    }

    @Test
    public void locks() throws Exception {
        server.request("PUT", "/servers/delta/", String.format(MODEL, "delta"));
        server.request("PUT", "/servers/epsilon/", String.format(MODEL, "epsilon"));
        assertEquals(404, server.get("/locks/delta/").status);
        // Taking a lock answers 201 the first time and 200 when the same caller takes it again.
        assertEquals(201, server.request("POST", "/locks/delta/", null).status);
        assertEquals(200, server.request("POST", "/locks/delta/", null).status);
        assertEquals(201, server.request("POST", "/locks/epsilon/", null).status);
        // With security off the owner is anyone, mylock is true for the caller, and the
        // configuration is marked editable.
        assertEquals("anyone", json(server.get("/locks/delta/")).get("lockowner"));
        assertEquals("true", server.get("/locks/delta/mylock").body);
        assertEquals("true", server.get("/servers/delta/").header("EMSCA-User-Editable"));
        assertTrue(server.get("/locks/").body.contains("epsilon"));
        assertEquals(200, server.request("DELETE", "/locks/delta/", null).status);
        assertEquals(404, server.get("/locks/delta/").status);
        // DELETE on /locks/ releases every lock, so epsilon's is gone too.
        assertEquals(200, server.request("DELETE", "/locks/", null).status);
        assertEquals(404, server.get("/locks/epsilon/").status);
    }
}
