/*
 * Starts the admin server's main class, or any other main, in a child JVM and checks its output
 * and exit status. --help must print usage, a properties file must start the server and POST
 * /emsca/shutdown must stop it with status 0, and a taken port or a missing data folder must end
 * it with status 1. Output is checked only through the log file each child writes. ConverterTest
 * reuses java.
 */
package com.tibco.messaging.emsca;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The program as started from the command line: --help, a properties file, and its stop route. */
public class ProgramTest {

    static Process start(File log, String... args) throws Exception {
        return java(log, "com.tibco.messaging.emsca.internal.CentralAdminServer", args);
    }

    /** Runs a program's main in a child JVM on the test class path, its output going to log. */
    public static Process java(File log, String main, String... args) throws Exception {
        // Uses the running JVM's java binary; the surefire.test.class.path property, when set,
        // gives the class path, otherwise this JVM's java.class.path is used.
        List<String> cmd = new java.util.ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout and both overwrite log, so waitForLine sees every message,
        // the SEVERE ones included.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    }

    /**
     * Rereads the whole log as UTF-8 up to 100 times, 200 ms apart, so it gives up after about 20
     * seconds and returns false for the caller to assert on.
     */
    static boolean waitForLine(File log, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(text)) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        File log = File.createTempFile("emsca", ".log");
        Process p = start(log, "--help");
        // --help must end by itself within 30 seconds, with status 0, and list the options.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertTrue(waitForLine(log, "--keep-max-deployments"));
    }

    @Test
    public void propertiesFileAndShutdownRoute() throws Exception {
        File dir = Files.createTempDirectory("emsca").toFile();
        new File(dir, "data").mkdirs();
        int port = TestServer.freePort();
        File props = new File(dir, "emsca.properties");
        FileWriter w = new FileWriter(props);
        // The file supplies the data folder and the host and port that other tests pass as --data
        // and --http.
        w.write("com.tibco.emsca.data.dir=" + new File(dir, "data").getPath() + "\ncom.tibco.emsca.http.hostport=localhost:" + port + "\n");
        w.close();
        File log = new File(dir, "out.log");
        Process p = start(log, "-c", props.getPath());
        // The shutdown request is sent only after the start line appears; otherwise there may be
        // no listener yet.
        assertTrue(waitForLine(log, "Started gui_server"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://localhost:" + port + "/emsca/shutdown").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    @Test
    public void portInUseRefused() throws Exception {
        // Binds a localhost port with a backlog of one so the child cannot bind it; the finally
        // block closes it even when an assertion fails.
        java.net.ServerSocket taken = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("localhost"));
        try {
            File dir = Files.createTempDirectory("emsca").toFile();
            File log = new File(dir, "out.log");
            Process p = start(log, "--data", dir.getPath(), "--http", "localhost:" + taken.getLocalPort());
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, p.exitValue());
            // Both the exit status and the SEVERE bind message are required.
            assertTrue(waitForLine(log, "SEVERE: Cannot start the web server: Failed to bind"));
        } finally {
            taken.close();
        }
    }

    @Test
    public void missingDataFolderRefused() throws Exception {
        File log = File.createTempFile("emsca", ".log");
        // A data folder that does not exist ends the program with status 1.
        Process p = start(log, "--data", "/nonexistent/emsca", "--http", "localhost:" + TestServer.freePort());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
    }
}
