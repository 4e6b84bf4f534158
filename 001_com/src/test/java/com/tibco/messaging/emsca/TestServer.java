/*
 * Starts an admin server inside this JVM with a new temporary data folder and a free localhost
 * HTTP port, adding any extra options after --data and --http. request sends one HTTP call and
 * returns status, body and the connection as an Answer. get and the three-argument request fill in
 * the defaults, and stop shuts the server down.
 */
package com.tibco.messaging.emsca;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.StreamUtilities;

/** An EMSCA server started for a test class on a free localhost port, and HTTP requests to it. */
public class TestServer {
    public final File dir;
    public final File data;
    public final int port;
    public final CentralAdminServer emsca = new CentralAdminServer();

    public TestServer(String... extraArgs) throws Exception {
        dir = Files.createTempDirectory("emsca").toFile();
        data = new File(dir, "data");
        data.mkdirs();
        port = freePort();
        // The extra arguments follow --data and --http in the argument list.
        List<String> args = new ArrayList<String>(Arrays.asList("--data", data.getPath(), "--http", "localhost:" + port));
        args.addAll(Arrays.asList(extraArgs));
        emsca.start(args.toArray(new String[0]));
    }

    public static int freePort() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed so the server can bind
        // that port.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** An answer: status, headers and body. */
    public static class Answer {
        public int status;
        public String body;
        /**
         * Kept so header can read response headers after the body was read.
         */
        public HttpURLConnection connection;

        public String header(String name) {
            return connection.getHeaderField(name);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    public Answer request(String method, String path, String body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so tests see a 302 and its Location header themselves.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        Answer a = new Answer();
        a.connection = c;
        a.status = c.getResponseCode();
        // Below 400 the body comes from the input stream; from 400 up getInputStream throws, so
        // the error stream is read, and when it is null the body stays empty.
        InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] bytes = new byte[0];
        if (in != null) {
            bytes = StreamUtilities.readFully(in);
            in.close();
        }
        a.body = new String(bytes, StandardCharsets.UTF_8);
        return a;
    }

    public Answer request(String method, String path, String body) throws Exception {
        return request(method, path, body, null);
    }

    public Answer get(String path) throws Exception {
        return request("GET", path, null, null);
    }

    public void stop() {
        emsca.shutdown();
    }
}
