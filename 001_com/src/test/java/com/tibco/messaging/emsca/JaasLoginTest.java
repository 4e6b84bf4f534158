/*
 * Starts one TestServer for the whole class with JAAS login read from a temporary users file and a
 * JAAS file, then drives form login over HTTP. login asks for a protected page to get a session
 * cookie, posts the credentials to j_security_check with it, and returns the cookie that later
 * requests must carry. Both tests share the server and what it stores, so each uses its own server
 * name, s1 or s2.
 */
package com.tibco.messaging.emsca;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Form login through JAAS with Jetty's property-file login module: admin, guest and no role; locks of two users. */
public class JaasLoginTest {
    /**
     * Created once in start and stopped in stop, for every test of the class.
     */
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("jaas").toFile();
        File users = new File(dir, "users.properties");
        // Each line is user, password, then roles; nobody has a password and no role, which is
        // what earns the 403 below.
        write(users, "admin: adminpw,emsca-admin\nadmin2: admin2pw,emsca-admin\nguest: guestpw,emsca-guest\nnobody: pw\n");
        File jaas = new File(dir, "jaas.conf");
        // The login module gets the users file by absolute path, so the test does not depend on
        // the working directory.
        write(jaas, "tibemsca {\n  org.eclipse.jetty.jaas.spi.PropertyFileLoginModule required file=\""
                + users.getAbsolutePath() + "\";\n};\n");
        server = new TestServer("--jaas", jaas.getPath());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /** @return the session cookie of a successful login, null when refused */
    static String login(String user, String password) throws Exception {
        // An unauthenticated request for a protected path answers 303 and opens a session; the
        // name=value part of its Set-Cookie, before the first ';', ties the login post to that
        // session.
        TestServer.Answer first = server.get("/servers/");
        assertEquals(303, first.status);
        String cookie = first.header("Set-Cookie").split(";")[0];
        TestServer.Answer a = server.request("POST", "/j_security_check",
                "j_username=" + user + "&j_password=" + password, cookie);
        // A refused login is redirected to loginError.html instead of the page first asked for.
        if (a.header("Location").endsWith("/loginError.html")) {
            return null;
        }
        // When the login issues a new session cookie it replaces the first one; otherwise the
        // first one stays valid.
        String renewed = a.header("Set-Cookie");
        return renewed == null ? cookie : renewed.split(";")[0];
    }

    @Test
    public void rolesDecideAccess() throws Exception {
        // The login page and the scripts are served without a login.
        assertEquals(200, server.get("/login.html").status);
        assertTrue(server.get("/login.html").body.contains("j_security_check"));
        assertEquals(200, server.get("/js/jsall.js").status);
        assertNull(login("admin", "wrong"));

        String admin = login("admin", "adminpw");
        TestServer.Answer list = server.request("GET", "/servers/", null, admin);
        assertEquals(200, list.status);
        // EMSCA-Read-Only tells the pages whether the user may edit: false for the admin role,
        // true for guest.
        assertEquals("false", list.header("EMSCA-Read-Only"));
        // 201 because s1 does not exist yet.
        assertEquals(201, server.request("PUT", "/servers/s1/", "{\"model_version\":\"1.0\"}", admin).status);

        String guest = login("guest", "guestpw");
        TestServer.Answer read = server.request("GET", "/servers/s1/", null, guest);
        assertEquals(200, read.status);
        assertEquals("true", read.header("EMSCA-Read-Only"));
        assertEquals(403, server.request("PUT", "/servers/s1/", "{\"model_version\":\"1.0\"}", guest).status);
        assertEquals(403, server.request("POST", "/emsca/shutdown", null, guest).status);

        String nobody = login("nobody", "pw");
        // A logged-in user with neither role is refused even reading.
        assertEquals(403, server.request("GET", "/servers/", null, nobody).status);

        TestServer.Answer logout = server.request("GET", "/logout", null, guest);
        // Logout answers 302 and ends the session, so the same cookie gets the 303 login redirect
        // again.
        assertEquals(302, logout.status);
        assertEquals(303, server.request("GET", "/servers/", null, guest).status);
    }

    @Test
    public void anotherUsersLock() throws Exception {
        // Two admin sessions, to see one user's lock from the other side.
        String admin = login("admin", "adminpw");
        String admin2 = login("admin2", "admin2pw");
        server.request("PUT", "/servers/s2/", "{\"model_version\":\"1.0\"}", admin);
        assertEquals(201, server.request("POST", "/locks/s2/", null, admin).status);
        TestServer.Answer taken = server.request("POST", "/locks/s2/", null, admin2);
        // 423 Locked, with the owner named in the body and in the EMSCA-Lock-Owner header of a
        // read.
        assertEquals(423, taken.status);
        assertTrue(taken.body.contains("locked by 'admin'"));
        assertEquals("admin", server.request("GET", "/servers/s2/", null, admin2).header("EMSCA-Lock-Owner"));
        assertEquals(423, server.request("PUT", "/servers/s2/", "{\"model_version\":\"1.0\"}", admin2).status);
        // ?take moves the lock to the caller even though another user holds it.
        assertEquals(200, server.request("POST", "/locks/s2/?take", null, admin2).status);
        assertEquals("admin2", server.request("GET", "/locks/s2/lockowner", null, admin).body);
        // breaking discards the other user's edits and locks for the breaker
        assertEquals(200, server.request("POST", "/locks/s2/?break", null, admin).status);
        // lockowner answers the owner's name as plain text, whichever session asks.
        assertEquals("admin", server.request("GET", "/locks/s2/lockowner", null, admin2).body);
    }
}
