/*
 * Checks logins, error exits and shutdown of the command-line tool, with the server and each tool
 * run in separate JVMs. start writes a two-user properties file and a JAAS configuration that
 * points at it, launches the central admin server with them, and waits on its log. Each call to
 * tool starts one tool process with the server's URL prepended and returns its exit code and
 * output. The single test needs its fixed order: c1 must exist and be locked by admin before bob
 * is refused, and --shutdown must come last because it stops the shared server.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tibco.messaging.emsca.StandInServers;
import com.tibco.messaging.emsca.TestServer;

/** tibemscatool as started from the command line, against a server with JAAS on: logins, errors and shutdown. */
public class ToolLoginTest {
    /**
     * Temp directory holding the users file, the JAAS file, the server's data directory and every
     * log, including one new log per tool run.
     */
    static File dir;
    static int port;
    /**
     * Server JVM shared by every tool run; the test stops it with --shutdown, and stop() destroys
     * it afterwards.
     */
    static Process server;

    /**
     * Starts a new JVM with this JVM's java binary and the surefire test class path when that is
     * set, else java.class.path, so the child loads the same classes; stdout and stderr both go to
     * log.
     */
    static Process java(File log, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("tool").toFile();
        new File(dir, "data").mkdirs();
        File users = new File(dir, "users.properties");
        // Each line is user: password,role; both users get the same role, so bob is later refused
        // because of admin's lock, not because of his role.
        StandInServers.write(users, "admin: adminpw,emsca-admin\nbob: bobpw,emsca-admin\n");
        File jaas = new File(dir, "jaas.conf");
        // The JAAS login section tibemsca uses Jetty's property-file login module on the users
        // file, named by absolute path.
        StandInServers.write(jaas, "tibemsca {\n  org.eclipse.jetty.plus.jaas.spi.PropertyFileLoginModule required file=\""
                + users.getAbsolutePath() + "\";\n};\n");
        port = TestServer.freePort();
        File log = new File(dir, "server.log");
        server = java(log, "com.tibco.messaging.emsca.internal.CentralAdminServer", "--data", new File(dir, "data").getPath(),
                "--http", "localhost:" + port, "--jaas", jaas.getPath());
        // Polls the log every 200 ms, at most 100 times (20 s), until the server reports Started
        // gui_server; if it never does, the loop just ends and the first tool call fails.
        for (int i = 0; i < 100 && !StandInServers.read(log).contains("Started gui_server"); i++) {
            Thread.sleep(200);
        }
    }

    @AfterClass
    public static void stop() {
        // After --shutdown the process has usually exited already; destroy still covers a test
        // that failed before that step.
        server.destroy();
    }

    /** Runs the tool; returns its exit code and output. */
    static String[] tool(String... args) throws Exception {
        File log = File.createTempFile("tool", ".log", dir);
        // Every run gets -e and the server URL first, so callers pass only the user, password and
        // verb.
        List<String> a = new ArrayList<String>(Arrays.asList("-e", "http://localhost:" + port));
        a.addAll(Arrays.asList(args));
        Process p = java(log, "com.tibco.messaging.emsca.internal.client.tool.EmscaTool", a.toArray(new String[0]));
        // Fails if the tool is still running after 60 s; exitValue below throws on a live process.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // Index 0 is the exit code as text and index 1 the combined output, e.g. "1" and text
        // containing Unable to connect. for a wrong password.
        return new String[] {String.valueOf(p.exitValue()), StandInServers.read(log)};
    }

    @Test
    public void loginsErrorsAndShutdown() throws Exception {
        String[] help = tool("--help");
        assertTrue(help[1].contains("--deployment-history"));

        // A wrong password exits with 1, while refusals to a logged-in user below exit with 2.
        String[] wrong = tool("-u", "admin", "-p", "wrong", "--list");
        assertEquals("1", wrong[0]);
        assertTrue(wrong[1].contains("Unable to connect."));

        File model = new File(dir, "c1.json");
        StandInServers.write(model, "{\"model_version\":\"1.0\",\"tibemsd\":{\"server\":\"C1\"}}");
        // c1 is stored and then locked by admin; both runs must exit 0 before bob's calls mean
        // anything.
        assertEquals("0", tool("-u", "admin", "-p", "adminpw", "--update-server", "c1", model.getPath())[0]);
        assertEquals("0", tool("-u", "admin", "-p", "adminpw", "--lock", "c1")[0]);

        // bob's login succeeds, but the lock is refused with exit 2; the output is the assertion
        // message so a failure shows what the tool printed.
        String[] locked = tool("-u", "bob", "-p", "bobpw", "--lock", "c1");
        assertEquals("2", locked[0]);
        assertTrue(locked[1], locked[1].contains("Locked by another user."));
        assertTrue(tool("-u", "bob", "-p", "bobpw", "--lock-owner", "c1")[1].contains("locked by admin"));

        // A missing server also exits 2, with the not-found text.
        String[] missing = tool("-u", "bob", "-p", "bobpw", "--delete-server", "nosuch");
        assertEquals("2", missing[0]);
        assertTrue(missing[1].contains("Requested resource was not found."));

        // Must come last, since it stops the shared server; the server process then has 30 s to
        // exit.
        assertEquals("0", tool("-u", "admin", "-p", "adminpw", "--shutdown")[0]);
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
    }
}
