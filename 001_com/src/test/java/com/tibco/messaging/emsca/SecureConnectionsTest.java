package com.tibco.messaging.emsca;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTPS connector with its cipher suites, EMS connections over ssl:// with an identity and the SSL policy,
 * and JAAS users' credentials passed on to the EMS servers.
 */
public class SecureConnectionsTest {
    static StandInServers ems;
    static TestServer server;
    static File keystore;

    @BeforeClass
    public static void start() throws Exception {
        ems = new StandInServers();
        keystore = new File(ems.root, "identity.p12");
        // keytool makes a self-signed RSA key pair for CN=localhost, valid two days, with store
        // and key password secret1, which is passed below as both --https-password and
        // --ems-ssl-password.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "emsca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .redirectErrorStream(true).start();
        // Only the exit is awaited, not its status; the keystore must exist before the server is
        // started.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));

        File users = new File(ems.root, "users.properties");
        // Each line is user: password,role; the two admins get emsca-admin and guest gets
        // emsca-guest, the role sslToEmsAndCredentials finds read-only.
        StandInServers.write(users, "admin: adminpw,emsca-admin\nadmin2: admin2pw,emsca-admin\nguest: guestpw,emsca-guest\n");
        File jaas = new File(ems.root, "jaas.conf");
        // The login entry is named tibemsca and reads the users file by its absolute path.
        StandInServers.write(jaas, "tibemsca {\n  org.mortbay.jetty.plus.jaas.spi.PropertyFileLoginModule required file=\""
                + users.getAbsolutePath() + "\";\n};\n");
        // HTTPS offers only TLS_AES_128_GCM_SHA256, so a client limited to TLS 1.2 has no suite in
        // common with it.
        server = new TestServer("--jaas", jaas.getPath(), "--https-identity", keystore.getPath(), "--https-password", "secret1",
                "--ssl-ciphers", "TLS_AES_128_GCM_SHA256", "--ems-ssl-identity", keystore.getPath(),
                "--ems-ssl-password", "secret1", "--ssl-policy", "REQUIRED");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static HttpsURLConnection open(String path) throws Exception {
        return open(path, "TLS");
    }

    /** @param protocol TLSv1.2 offers no TLS 1.3 suite */
    static HttpsURLConnection open(String path, String protocol) throws Exception {
        SSLContext ssl = SSLContext.getInstance(protocol);
        // The trust manager checks nothing and the hostname verifier accepts any name, so the
        // self-signed certificate is accepted; redirects are not followed so a 303 stays visible.
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + server.port + path).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        c.setInstanceFollowRedirects(false);
        return c;
    }

    /** @return the session cookie */
    static String login(String user, String password) throws Exception {
        HttpsURLConnection first = open("/servers/");
        // The first request to a protected page sets a session cookie; only the name=value part
        // before the first semicolon is kept.
        String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
        HttpsURLConnection c = open("/j_security_check");
        c.setRequestMethod("POST");
        c.setRequestProperty("Cookie", cookie);
        c.setDoOutput(true);
        // The form fields are not URL-encoded, so user and password must hold no & or =
        // characters.
        c.getOutputStream().write(("j_username=" + user + "&j_password=" + password).getBytes("UTF-8"));
        // A good form login answers 303; if the server sends a new session cookie it replaces the
        // first, otherwise the first one is returned.
        assertEquals(303, c.getResponseCode());
        String renewed = c.getHeaderField("Set-Cookie");
        return renewed == null ? cookie : renewed.split(";")[0];
    }

    /**
     * Posts with no body and returns only the status.
     */
    static int post(String path, String cookie) throws Exception {
        HttpsURLConnection c = open(path);
        c.setRequestMethod("POST");
        c.setRequestProperty("Cookie", cookie);
        return c.getResponseCode();
    }

    @Test
    public void httpsWithTheCipherSuitesGiven() throws Exception {
        // Without a cookie the protected page redirects with 303, and a TLS 1.2 client must fail
        // the handshake.
        assertEquals(303, open("/servers/").getResponseCode());
        try {
            open("/servers/", "TLSv1.2").getResponseCode();
            fail("a TLS 1.2 suite was accepted");
        } catch (SSLHandshakeException expected) {
        }
    }

    @Test
    public void sslToEmsAndCredentials() throws Exception {
        String tibemsd = "\"tibemsd\":{\"server\":\"S\",\"authorization\":true}";
        String users = "\"users\":[{\"name\":\"admin\",\"password\":\"adminpw\"},{\"name\":\"admin2\",\"password\":\"other\"}]";
        // The message server at 7601 knows admin with password adminpw and admin2 with password
        // other, and listens with tcp on 7602 and ssl on 7601; no runtime file is written.
        ems.server(7601, "{\"model_version\":\"1.0\"," + tibemsd + "," + users
                + ",\"emsca\":{\"emsca_listens\":[{\"url\":\"tcp://localhost:7602\"},{\"url\":\"ssl://localhost:7601\"}]}}", null);
        String admin = login("admin", "adminpw");
        // admin's login password matches the one the message server has for admin, so adding the
        // server answers 201.
        assertEquals(201, post("/servers/secure/?protocol=ssl&host=localhost&port=7601", admin));
        // the EMSCA user's password is the one the EMS server knows for admin2 in no way
        assertEquals(502, post("/servers/other/?protocol=ssl&host=localhost&port=7601", login("admin2", "admin2pw")));

        // monitoring goes through the ssl listen: the policy drops the tcp one, where no server answers
        HttpsURLConnection c = open("/runtime/monitor/secure/server/");
        c.setRequestProperty("Cookie", admin);
        // 200 shows the monitor request reached the ssl listen at 7601.
        assertEquals(200, c.getResponseCode());

        // a read-only user may not deploy or stop servers; an unknown name is not found
        String guest = login("guest", "guestpw");
        // guest gets 403 even for byguest, a deployment this test never creates.
        assertEquals(403, post("/deployments/byguest/", guest));
        assertEquals(403, post("/runtime/process/secure/?shutdown", guest));
        // For admin, redeploying or reading the logs of an unknown deployment answers 404.
        assertEquals(404, post("/deployments/missing/?redeploy", admin));
        c = open("/deployments/missing/logs/");
        c.setRequestProperty("Cookie", admin);
        assertEquals(404, c.getResponseCode());
    }
}
