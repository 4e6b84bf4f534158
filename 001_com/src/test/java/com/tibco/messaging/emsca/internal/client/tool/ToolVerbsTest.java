/*
 * Drives every verb class of the tool in-process through one logged-in EmscaClient, against a
 * server with security off and an answering server registered on port 7701. run swaps System.out
 * to capture what a verb prints and fails if the verb returns false; status turns an HTTPException
 * into its code. The first test covers adding, reading, editing, locking, duplicating, refreshing
 * and deleting servers. The second covers deployments, holding a leased connection to keep one
 * deployment active while it is inspected. Both share the client, the props and the server state.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.ws.http.HTTPException;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tibco.messaging.emsca.StandInServers;
import com.tibco.messaging.emsca.TestServer;
import com.tibco.messaging.emsca.internal.client.EmscaClient;

/** Every verb of tibemscatool, through its executor and EmscaClient, against a server with security off. */
public class ToolVerbsTest {
    /**
     * Answers for port 7701; AddServer, GetServer and Refresh below depend on the model it serves.
     */
    static StandInServers ems;
    static TestServer server;
    /**
     * One client shared by both tests; with security off, locks show up as held by anyone.
     */
    static EmscaClient client;
    /**
     * Passed unchanged to every verb; it holds the server URL and the emsca.force.overwrite flag.
     */
    static final Properties props = new Properties();

    @BeforeClass
    public static void start() throws Exception {
        ems = new StandInServers();
        // Serves a model for server T1 with queue q1 on port 7701, which GetServer and Refresh
        // below expect to see.
        ems.server(7701, "{\"model_version\":\"1.0\",\"tibemsd\":{\"server\":\"T1\",\"primary_listens\":[{\"url\":\"tcp://localhost:7701\"}]},\"queues\":[{\"name\":\"q1\"}]}", null);
        server = new TestServer();
        props.setProperty("emsca.url", "http://localhost:" + server.port);
        props.setProperty("emsca.force.overwrite", "true");
        client = EmscaClient.createClientFrom(props);
        // Login must succeed here, since every verb uses this client.
        assertTrue(client.login());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Runs a verb; returns what it printed. */
    static String run(VerbExecutor verb, String... args) throws Exception {
        // System.out is replaced by a UTF-8 buffer so the verb's output can be returned; the
        // finally restores it even when the verb throws or the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            // A verb returns false on a wrong argument count; the verb's class name is the failure
            // message.
            assertTrue(verb.getClass().getSimpleName(), verb.executeVerb(client, Arrays.asList(args), props));
        } finally {
            System.setOut(out);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    /**
     * Maps a normal run to 200 and an HTTPException to its status code; any other exception, and a
     * false result from the verb, still fail the test.
     */
    static int status(VerbExecutor verb, String... args) throws Exception {
        try {
            run(verb, args);
            return 200;
        } catch (HTTPException e) {
            return e.getStatusCode();
        }
    }

    @Test
    public void configurationAndLockVerbs() throws Exception {
        run(new AddServer(), "t1", "tcp://localhost:7701");
        // Nothing is set up on 7799, so adding t9 gives 502 and leaves only t1 in the list.
        assertEquals(502, status(new AddServer(), "t9", "tcp://localhost:7799"));
        assertEquals("t1\n", run(new ListServers()));

        File file = File.createTempFile("model", ".json");
        // Given a path, GetServer writes the model to that file; given "-", it prints the model,
        // which run captures.
        run(new GetServer(), "t1", file.getPath());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\"q1\""));
        run(new Lock(), "t1");
        // A locked server is listed with its owner in brackets; with security off, the owner is
        // anyone.
        assertEquals("t1 [anyone]\n", run(new ListServers()));
        assertTrue(run(new LockOwner(), "t1").contains("locked by anyone"));
        assertTrue(run(new MyLock(), "t1").contains("by me"));
        String edited = new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("\"q1\"", "\"q2\"");
        Files.write(file.toPath(), edited.getBytes("UTF-8"));
        // The upload needs the lock taken above, and it replaces q1 with q2.
        run(new UpdateServer(), "t1", file.getPath());
        assertTrue(run(new GetServer(), "t1", "-").contains("\"q2\""));
        // Validate prints a JSON report; count 0 means the edited model has no issues.
        JSONObject report = (JSONObject) JSONValue.parse(run(new Validate(), "t1", "-"));
        assertEquals(0L, report.get("count"));

        run(new Unlock(), "t1");
        assertTrue(run(new LockOwner(), "t1").contains("not locked"));
        run(new TakeLock(), "t1");
        run(new BreakLock(), "t1");
        run(new UnlockAll());
        // After TakeLock, BreakLock and UnlockAll, the client holds no lock on t1.
        assertFalse(client.myLock("t1"));

        run(new DuplicateServer(), "t1", "t2");
        // Refresh replaces the uploaded q2 with the model read from port 7701, so q1 is back.
        run(new Refresh(), "t1");
        assertTrue(run(new GetServer(), "t1", "-").contains("\"q1\""));
        run(new DeleteServer(), "t2");
        assertEquals("t1\n", run(new ListServers()));
        // A missing server gives 404, and that code maps to the same not-found text the
        // command-line tool prints.
        assertEquals(404, status(new GetServer(), "missing", "-"));
        assertEquals("Requested resource was not found.", HttpErrorCodes.getErrorMessage(404));
    }

    @Test
    public void deploymentVerbs() throws Exception {
        run(new AddServer(), "t3", "tcp://localhost:7701");
        // Deploy needs t3 to be locked first.
        client.lock("t3");
        assertTrue(run(new DeploymentStatus()).contains("No active deployment."));
        run(new Deploy(), "tool1");
        // Polls up to 100 times at 100 ms (10 s) until no deployment is active, so the next check
        // sees tool1 finished.
        for (int i = 0; i < 100 && !run(new DeploymentStatus()).contains("No active deployment."); i++) {
            Thread.sleep(100);
        }
        assertTrue(run(new DeploymentStatus(), "tool1").contains("All servers deployed successfully."));
        String history = run(new DeploymentHistory());
        assertTrue(history, history.contains("tool1"));
        assertTrue(run(new DeploymentHistory(), "t3").contains("tool1"));
        // History filtered by a server that tool1 never touched reports that none were found.
        assertTrue(run(new DeploymentHistory(), "other").contains("No deployments found."));
        assertTrue(run(new DeploymentLog(), "tool1", "t3").contains("Deployed the configuration to 't3'"));
        run(new Redeploy(), "tool1");
        for (int i = 0; i < 100 && !run(new DeploymentStatus()).contains("No active deployment."); i++) {
            Thread.sleep(100);
        }
        // while a deployment runs (its server's connection held here), it is listed as active
        client.lock("t3");
        com.tibco.messaging.emsca.internal.EmsConnections connections =
                server.emsca.getGUIServer().getBackbone().getConnections();
        com.tibco.messaging.emsca.internal.EmsLeasedConnection lease =
                connections.leaseConnection("anyone", "t3", Arrays.asList("tcp://localhost:7701"));
        try {
            run(new Deploy(), "tool2");
            // While tool2 is still running, history marks it with A before its name.
            assertTrue(run(new DeploymentHistory()).contains("A  tool2"));
            assertTrue(run(new DeploymentStatus()).contains("\"name\":\"tool2\""));
        } finally {
            // Released even if an assertion fails; otherwise tool2 could not finish and the wait
            // below would run out.
            connections.releaseConnection(lease);
        }
        for (int i = 0; i < 100 && !run(new DeploymentStatus()).contains("No active deployment."); i++) {
            Thread.sleep(100);
        }
        // Removes tool2 by name; the two prunes after it clear the remaining entries, so history
        // is empty at the end.
        run(new DeleteDeployment(), "tool2");
        assertFalse(run(new DeploymentHistory()).contains("tool2"));
        run(new PruneFailedDeployments());
        run(new PruneDeployments(), "0");
        // a wrong argument count gets the usage, with no console too
        assertFalse(new PruneDeployments().executeVerb(client, Arrays.<String>asList(), props));
        // GetServer needs a server name and a path, so one argument alone returns false.
        assertFalse(new GetServer().executeVerb(client, Arrays.asList("t3"), props));
        assertTrue(run(new DeploymentHistory()).contains("No deployments found."));
    }
}
