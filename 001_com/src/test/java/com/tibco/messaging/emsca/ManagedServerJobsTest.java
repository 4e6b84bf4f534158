/*
 * Runs one TestServer against EMS servers that ems starts on local ports, each with a folder
 * holding its tibemsd.json, and drives adding, refreshing, deploying and runtime settings over
 * HTTP. start adds s1 before any test; the tests share the server, its data folder and its
 * deployment history, so each other test adds its own server on its own port. A deployment POST
 * answers 202 and runs on, so finished polls until the record is in the history and no longer
 * active. editAddingQueue locks before saving, and a successful deployment releases that lock.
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

import com.tibco.messaging.emsca.internal.EmsConnections;
import com.tibco.messaging.emsca.internal.EmsLeasedConnection;
import com.tibco.tibjms.admin.TibjmsAdmin;

/** Jobs on managed EMS servers, through the vendor library's stand-in: add, refresh, deploy, runtime settings. */
public class ManagedServerJobsTest {
    /**
     * ems starts the EMS servers; s1 is the folder of the one added in start, read to check what
     * was deployed.
     */
    static StandInServers ems;
    static TestServer server;
    static File s1;

    @BeforeClass
    public static void start() throws Exception {
        ems = new StandInServers();
        s1 = ems.server(7401, "{\"model_version\":\"1.0\",\"tibemsd\":{\"server\":\"S1\",\"primary_listens\":[{\"url\":\"tcp://localhost:7401\"}]},\"queues\":[{\"name\":\"q1\"}]}", null);
        // Caps the deployment history at 3, which the end of
        // deployModifiedForcedRedeployAndHistory counts.
        server = new TestServer("--keep-max-deployments", "3");
        assertEquals(201, add("s1", 7401).status);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static TestServer.Answer add(String name, int port) throws Exception {
        // The connection is given in the query: 201 for a new name, 409 for a name taken, 502 when
        // the server can't be reached or read.
        return server.request("POST", "/servers/" + name + "/?protocol=tcp&host=localhost&port=" + port, null);
    }

    /** Locks the configuration, adds a queue to it and saves it. */
    static void editAddingQueue(String name, String queue) throws Exception {
        server.request("POST", "/locks/" + name + "/", null);
        // The whole model is read back, the queue appended, and all of it saved with PUT.
        JSONObject model = (JSONObject) JSONValue.parse(server.get("/servers/" + name + "/").body);
        JSONObject q = new JSONObject();
        q.put("name", queue);
        ((JSONArray) model.get("queues")).add(q);
        assertEquals(200, server.request("PUT", "/servers/" + name + "/", model.toJSONString()).status);
    }

    /** Waits for a deployment to be in the history; returns its record. */
    static JSONObject finished(String deployment) throws Exception {
        // Up to 100 polls 100 ms apart, about ten seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            TestServer.Answer a = server.get("/deployments/" + deployment + "/");
            // Finished means the record reads 200, it is listed in the history and it is no longer
            // in the ?active list; the record alone could be returned while the run is still
            // going.
            if (a.status == 200 && server.get("/deployments/").body.contains("\"" + deployment + "\"")
                    && !server.get("/deployments/?active").body.contains("\"" + deployment + "\"")) {
                return (JSONObject) JSONValue.parse(a.body);
            }
            Thread.sleep(100);
        }
        fail("deployment " + deployment + " did not finish");
        return null;
    }

    static JSONObject serverLog(JSONObject record) {
        // The first entry of deployment_log; each deployment here has one server locked, so that
        // entry is its log.
        return (JSONObject) ((JSONArray) record.get("deployment_log")).get(0);
    }

    @Test
    public void addRefreshAndLiveConfiguration() throws Exception {
        // No server listens on 7499, so 502; s1 is already added, so 409.
        assertEquals(502, add("nowhere", 7499).status);
        assertEquals(409, add("s1", 7401).status);
        // The path after the server name is a JSON pointer into its stored model.
        assertTrue(server.get("/servers/s1/tibemsd/server").body.contains("S1"));
        assertEquals(404, server.get("/emsddata/missing/").status);
        // a configuration EMSCA can't read: the admin connection is closed all the same
        ems.server(7405, "{\"tibemsd\":{}}", null);
        assertEquals(502, add("bad", 7405).status);
        // The count of 1 is the connection this line opens itself, so the failed add left none of
        // its own open.
        assertEquals(1, new TibjmsAdmin("tcp://localhost:7405", "admin", null).getInfo().getAdminConnectionCount());

        File s2 = ems.server(7402, "{\"model_version\":\"1.0\",\"tibemsd\":{\"server\":\"S2\"},\"topics\":[{\"name\":\"t1\"}]}", null);
        assertEquals(201, add("s2", 7402).status);
        // Rewriting the server's file: emsddata reads it live and shows t2 at once, the stored
        // model keeps t1 until ?refresh reads it again.
        StandInServers.write(new File(s2, "tibemsd.json"), "{\"model_version\":\"1.0\",\"tibemsd\":{\"server\":\"S2\"},\"topics\":[{\"name\":\"t2\"}]}");
        assertTrue(server.get("/emsddata/s2/").body.contains("t2"));
        assertFalse(server.get("/servers/s2/").body.contains("t2"));
        assertEquals(200, server.request("POST", "/servers/s2/?refresh", null).status);
        assertTrue(server.get("/servers/s2/").body.contains("t2"));
    }

    @Test
    public void deployModifiedForcedRedeployAndHistory() throws Exception {
        editAddingQueue("s1", "deployed1");
        assertEquals(202, server.request("POST", "/deployments/dep1/", null).status);
        JSONObject record = finished("dep1");
        assertTrue(StandInServers.read(new File(s1, "tibemsd.json")).contains("deployed1"));
        assertEquals(Boolean.TRUE, serverLog(record).get("succeed"));
        assertEquals(Boolean.FALSE, serverLog(record).get("requiresRestart"));
        assertTrue(server.get("/deployments/dep1/logs/").body.contains("s1"));
        assertTrue(server.get("/deployments/dep1/logs/s1").body.contains("Deployed the configuration to 's1'"));
        // 404 because the successful deployment released the lock taken in editAddingQueue.
        assertEquals(404, server.get("/locks/s1/").status);

        // the server's file changed since EMSCA read it: the deployment is refused, a forced one goes through
        JSONObject conf = StandInServers.json(new File(s1, "tibemsd.json"));
        ((JSONObject) conf.get("tibemsd")).put("max_connections", 5L);
        // Written straight into the server's file, so it no longer matches what EMSCA read, and
        // dep2 is refused with jsonModified set.
        StandInServers.write(new File(s1, "tibemsd.json"), conf.toJSONString());
        editAddingQueue("s1", "deployed2");
        assertEquals(202, server.request("POST", "/deployments/dep2/", null).status);
        assertEquals(Boolean.TRUE, serverLog(finished("dep2")).get("jsonModified"));
        assertFalse(StandInServers.read(new File(s1, "tibemsd.json")).contains("deployed2"));
        // forced/<server>/<deployment> deploys the named earlier deployment to that server anyway;
        // an unknown one answers 404.
        assertEquals(404, server.request("POST", "/deployments/dep3/forced/s1/nosuch", null).status);
        assertEquals(202, server.request("POST", "/deployments/dep3/forced/s1/dep2", null).status);
        finished("dep3");
        assertTrue(StandInServers.read(new File(s1, "tibemsd.json")).contains("deployed2"));
        // Once forced through, dep2's record no longer carries jsonModified.
        assertNull(serverLog((JSONObject) JSONValue.parse(server.get("/deployments/dep2/").body)).get("jsonModified"));

        // redeploying the first deployment puts its configuration back
        assertEquals(202, server.request("POST", "/deployments/dep1/?redeploy", null).status);
        finished("dep1");
        assertFalse(StandInServers.read(new File(s1, "tibemsd.json")).contains("deployed2"));
        // After the redeploy, dep1's record is kept as deployment_info.0.json in the server's data
        // folder.
        assertTrue(new File(server.data, "deployments/dep1/deployment_info.0.json").exists());
        // Without ?redeploy, a name already in the history is refused with 409.
        assertEquals(409, server.request("POST", "/deployments/dep1/", null).status);

        String history = server.get("/deployments/").body;
        assertTrue(history, history.contains("SUCCEEDED_RESTART_REQUIRED"));
        assertEquals(200, server.request("DELETE", "/deployments/dep3/", null).status);
        assertFalse(server.get("/deployments/").body.contains("dep3"));
        // maxDeployments=1 trims the history down to one record, which the next lines count.
        assertEquals(200, server.request("DELETE", "/deployments/?maxDeployments=1", null).status);
        JSONArray left = (JSONArray) ((JSONObject) JSONValue.parse(server.get("/deployments/").body)).get("deployments");
        assertEquals(1, left.size());

        // the history keeps --keep-max-deployments (3) of them
        for (int i = 4; i <= 6; i++) {
            editAddingQueue("s1", "deployed" + i);
            assertEquals(202, server.request("POST", "/deployments/dep" + i + "/", null).status);
            finished("dep" + i);
        }
        left = (JSONArray) ((JSONObject) JSONValue.parse(server.get("/deployments/").body)).get("deployments");
        assertEquals(3, left.size());
    }

    @Test
    public void nothingLockedOrSecondDeploymentRefused() throws Exception {
        // 400 because no configuration is locked, so there is nothing to deploy.
        assertEquals(400, server.request("POST", "/deployments/nothing/", null).status);
        ems.server(7403, "{\"model_version\":\"1.0\",\"tibemsd\":{\"server\":\"S3\",\"primary_listens\":[{\"url\":\"tcp://localhost:7403\"}]},\"queues\":[]}", null);
        assertEquals(201, add("s3", 7403).status);
        editAddingQueue("s3", "held");
        EmsConnections connections = server.emsca.getGUIServer().getBackbone().getConnections();
        // Holding a lease on s3's connection keeps held1 active, so held2 meets a running
        // deployment and is refused with "must finish".
        EmsLeasedConnection lease = connections.leaseConnection("anyone", "s3", java.util.Arrays.asList("tcp://localhost:7403"));
        try {
            assertEquals(202, server.request("POST", "/deployments/held1/", null).status);
            TestServer.Answer second = server.request("POST", "/deployments/held2/", null);
            assertEquals(400, second.status);
            assertTrue(second.body.contains("must finish"));
            assertTrue(server.get("/deployments/?active").body.contains("held1"));
        } finally {
            // Released in finally so held1 can finish even when an assertion fails.
            connections.releaseConnection(lease);
        }
        // Waits for held1, so it is not still active in the history other tests read.
        finished("held1");
    }

    @Test
    public void runtimeSettingsAndShutdown() throws Exception {
        File dir = ems.server(7404, "{\"model_version\":\"1.0\",\"tibemsd\":{\"server\":\"S4\"}}", null);
        assertEquals(201, add("s4", 7404).status);
        // NONE is the client trace before any is set.
        assertTrue(server.get("/runtime/configuration/s4/client-trace").body.contains("\"NONE\""));
        assertEquals(200, server.request("PUT", "/runtime/configuration/s4/client-trace",
                "{\"target\":\"STDERR\",\"filterType\":\"CLIENTID\",\"filter\":\"app1\"}").status);
        String trace = server.get("/runtime/configuration/s4/client-trace").body;
        assertTrue(trace, trace.contains("STDERR") && trace.contains("app1"));

        // Statistics settings answer 202, unlike the 200 for client trace.
        assertEquals(202, server.request("PUT", "/runtime/configuration/s4/statistics",
                "{\"statistics\":true,\"detailed_statistics\":\"PRODUCERS,CONSUMERS\",\"rate_interval\":7}").status);
        String stats = server.get("/runtime/configuration/s4/statistics").body;
        assertTrue(stats, stats.contains("\"rate_interval\":7") && stats.contains("PRODUCERS"));

        assertEquals(200, server.request("POST", "/runtime/process/s4/?shutdown", null).status);
        // After ?shutdown the server's runtime.json shows it stopped, and monitoring it answers
        // 502.
        assertEquals(Boolean.FALSE, StandInServers.json(new File(dir, "runtime.json")).get("running"));
        assertEquals(502, server.get("/runtime/monitor/s4/server/").status);
    }
}
