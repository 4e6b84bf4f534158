/*
 * Tests JAAS logins and JACI permission checks, each run in its own SandboxContext, against two
 * test plug-ins nested here: TestLoginModule and TestAuthorizer. Each request is an object whose
 * input fields are set and that is run by invoke or invokeInLine, after which its result fields
 * are read. init runs once for the class, so the permission cache and the counters carry over from
 * test to test. The tests therefore compare counts before and after a step, and each uses its own
 * user or destinations to avoid answers cached by another test. TestAuthorizer.calls is how a test
 * tells whether an answer came from the cache: a cached answer leaves it unchanged.
 */
package com.tibco.tibems.tibemsd.internal.security;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tibco.tibems.tibemsd.internal.SandboxContext;
import com.tibco.tibems.tibemsd.internal.Tibemsd;
import com.tibco.tibems.tibemsd.security.Action;
import com.tibco.tibems.tibemsd.security.AuthorizationResult;
import com.tibco.tibems.tibemsd.security.Authorizer;
import com.tibco.tibems.tibemsd.security.ConnectionInfoCallback;

public class SecurityTest {
    /**
     * Both sandboxes are shared by all tests.
     */
    static SandboxContext jaas, jaci;

    @BeforeClass
    public static void init() throws Exception {
        Properties p = new Properties();
        p.setProperty(Tibemsd.BUILD, "8.6.0");
        p.setProperty(Tibemsd.NO_REDIRECT, "1");
        p.setProperty(Tibemsd.MONITOR_EMS, "1");
        Tibemsd.init(p);
        jaas = new SandboxContext("JAAS");
        jaci = new SandboxContext("JACI");
        // The permission manager gets the authorizer by class name, once, before any test.
        PermissionManager.CallInitialize ci = new PermissionManager.CallInitialize();
        ci.authClassName = TestAuthorizer.class.getName();
        jaci.invokeInLine(ci);
    }

    /** The customer's login module: password "secret", connection info asked for, one group. */
    public static class TestLoginModule implements LoginModule {
        /**
         * Set in initialize and login, then read by commit and logout.
         */
        Subject subject;
        CallbackHandler handler;
        TestGroup group;

        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> s, Map<String, ?> o) {
            this.subject = subject;
            this.handler = handler;
        }

        public boolean login() throws LoginException {
            NameCallback name = new NameCallback("user");
            PasswordCallback password = new PasswordCallback("password", false);
            ConnectionInfoCallback info = new ConnectionInfoCallback();
            try {
                // One handle call asks for name, password and connection info together. Any
                // failure is turned into a LoginException.
                handler.handle(new Callback[] {name, password, info});
            } catch (Exception e) {
                throw new LoginException(e.toString());
            }
            if (!"secret".equals(new String(password.getPassword()))
                    || info.getType() != ConnectionInfoCallback.Type.CLIENT
                    || !info.getInetAddress().isLoopbackAddress()) {
                throw new FailedLoginException("refused " + name.getName());
            }
            // The group is named after the user: alice gives "alice-group", which jaasLogin
            // expects as the only group.
            group = new TestGroup(name.getName() + "-group");
            return true;
        }

        public boolean commit() {
            // The group joins the subject only on commit, so a refused login adds no principal.
            subject.getPrincipals().add(group);
            return true;
        }

        public boolean abort() {
            return true;
        }

        public boolean logout() {
            // Besides removing the group, logout counts itself in loggedOut, which lets jaasLogin
            // see that Logout reached the module.
            subject.getPrincipals().remove(group);
            loggedOut.incrementAndGet();
            return true;
        }
    }

    /**
     * Counts logouts over the whole class. jaasLogin compares it with a snapshot taken just before
     * its own Logout.
     */
    static final AtomicInteger loggedOut = new AtomicInteger();

    /**
     * The group principal the module adds. Its membership methods answer false and list no
     * members; the tests use only the name.
     */
    public static class TestGroup implements java.security.acl.Group {
        final String name;
        TestGroup(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
        public boolean addMember(Principal user) {
            return false;
        }
        public boolean removeMember(Principal user) {
            return false;
        }
        public boolean isMember(Principal member) {
            return false;
        }
        public Enumeration<? extends Principal> members() {
            return Collections.enumeration(Collections.<Principal>emptyList());
        }
    }

    JAASAuthentication.Login login(String password) throws Exception {
        JAASAuthentication.Login l = new JAASAuthentication.Login();
        l.login_username = "alice";
        l.login_password = password;
        l.ip_addr = new byte[] {127, 0, 0, 1};
        l.isAdmin = false;
        l.conn_type = 0;
        jaas.invoke(l, 5000);
        return l;
    }

    @Test
    public void jaasLogin() throws Exception {
        // Names TestLoginModule as required under EMSUserAuthentication, the entry
        // jaasInitializeNeedsEntry shows Initialize needs.
        File conf = File.createTempFile("jaas", ".conf");
        conf.deleteOnExit();
        FileWriter w = new FileWriter(conf);
        w.write("EMSUserAuthentication { " + TestLoginModule.class.getName() + " required; };\n");
        w.close();
        JAASAuthentication.Initialize init = new JAASAuthentication.Initialize();
        init.config_file = conf.getPath();
        jaas.invokeInLine(init);

        JAASAuthentication.Login ok = login("secret");
        assertTrue(ok.result);
        assertArrayEquals(new Object[] {"alice-group"}, (Object[]) ok.groups);
        JAASAuthentication.Logout out = new JAASAuthentication.Logout();
        // The state_obj returned by the login identifies the session that Logout ends.
        out.state_obj = ok.state_obj;
        int before = loggedOut.get();
        jaas.invoke(out, 5000);
        assertEquals(before + 1, loggedOut.get());

        // With the wrong password, result is false and no groups are returned.
        JAASAuthentication.Login bad = login("wrong");
        assertFalse(bad.result);
        assertNull(bad.groups);
    }

    @Test
    public void jaasInitializeNeedsEntry() throws Exception {
        File conf = File.createTempFile("jaas", ".conf");
        conf.deleteOnExit();
        FileWriter w = new FileWriter(conf);
        // Only an "Other" entry is given, so Initialize finds no modules and throws.
        w.write("Other { " + TestLoginModule.class.getName() + " required; };\n");
        w.close();
        JAASAuthentication.Initialize init = new JAASAuthentication.Initialize();
        init.config_file = conf.getPath();
        try {
            jaas.invokeInLine(init);
            fail("initialized without EMSUserAuthentication");
        } catch (Exception e) {
            assertEquals("No modules loaded from file.", e.getMessage());
        }
    }

    /** The customer's authorizer: answers by destination name and counts its calls. */
    public static class TestAuthorizer implements Authorizer {
        static final AtomicInteger calls = new AtomicInteger();

        /**
         * The first matching prefix decides. grant and deny answer for 1 minute and cover only the
         * destination asked about. foo. grants for the scope "foo.>". brief grants for 300 ms. Any
         * other destination gets null, meaning no answer.
         */
        public AuthorizationResult isAllowed(String user, Action action) {
            calls.incrementAndGet();
            String d = action.getDestination();
            if (d.startsWith("grant")) {
                return new AuthorizationResult(true, 1, TimeUnit.MINUTES, null);
            }
            if (d.startsWith("deny")) {
                return new AuthorizationResult(false, 1, TimeUnit.MINUTES, null);
            }
            if (d.startsWith("foo.")) {
                return new AuthorizationResult(true, 1, TimeUnit.MINUTES, "foo.>");
            }
            if (d.startsWith("brief")) {
                return new AuthorizationResult(true, 300, TimeUnit.MILLISECONDS, null);
            }
            return null;
        }
    }

    /**
     * Runs a CheckPermission inline. answer_valid says whether a decision was reached, and answer
     * holds that decision. The flags name the action, and the cache keeps 0x1 and 0x2 apart.
     */
    PermissionManager.CheckPermission check(String user, String destination, long flags) throws Exception {
        PermissionManager.CheckPermission c = new PermissionManager.CheckPermission();
        c.userName = user;
        c.destination = destination;
        c.actionFlags = flags;
        jaci.invokeInLine(c);
        return c;
    }

    PermissionManager.GetStats stats() throws Exception {
        PermissionManager.GetStats s = new PermissionManager.GetStats();
        jaci.invokeInLine(s);
        return s;
    }

    @Test
    public void grantDenyAndCache() throws Exception {
        int calls = TestAuthorizer.calls.get();
        // The first check of each destination reaches the authorizer, giving calls + 2.
        PermissionManager.CheckPermission c = check("bob", "grant.q", 0x1);
        assertTrue(c.answer_valid);
        assertTrue(c.answer);
        c = check("bob", "deny.q", 0x1);
        assertTrue(c.answer_valid);
        assertFalse(c.answer);
        assertEquals(calls + 2, TestAuthorizer.calls.get());

        // Repeating both checks adds 2 cache hits and no authorizer calls.
        long hits = stats().hits;
        assertTrue(check("bob", "grant.q", 0x1).answer);
        assertFalse(check("bob", "deny.q", 0x1).answer);
        assertEquals(calls + 2, TestAuthorizer.calls.get());
        assertEquals(hits + 2, stats().hits);
        // another user or another action is not answered from the cache
        check("carol", "grant.q", 0x1);
        check("bob", "grant.q", 0x2);
        assertEquals(calls + 4, TestAuthorizer.calls.get());
        // no answer at all
        c = check("bob", "other", 0x1);
        assertFalse(c.answer_valid);
    }

    @Test
    public void wildcardScope() throws Exception {
        // The first foo. check caches the scope foo.>. foo.baz.qux, with the same user and flags,
        // is then answered without a call.
        assertTrue(check("dave", "foo.bar", 0x10).answer);
        int calls = TestAuthorizer.calls.get();
        assertTrue(check("dave", "foo.baz.qux", 0x10).answer);
        assertEquals(calls, TestAuthorizer.calls.get());
    }

    @Test
    public void expiresAfterTimeout() throws Exception {
        // The 300 ms answer is still cached right away. After a 700 ms sleep it has expired, and
        // the authorizer is called again.
        assertTrue(check("erin", "brief.q", 0x4).answer);
        int calls = TestAuthorizer.calls.get();
        check("erin", "brief.q", 0x4);
        assertEquals(calls, TestAuthorizer.calls.get());
        Thread.sleep(700);
        check("erin", "brief.q", 0x4);
        assertEquals(calls + 1, TestAuthorizer.calls.get());
    }

    @Test
    public void statsMBeanAndClear() throws Exception {
        check("frank", "grant.x", 0x1);
        // The cache size is also published as the Size attribute of this MBean on the platform
        // MBean server.
        ObjectName name = new ObjectName("com.tibco.tibems.tibemsd.internal.security:type=PermissionCache");
        assertEquals(stats().size, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "Size"));
        // ResetStats zeroes the hit count, and ClearCache then empties the cache.
        jaci.invokeInLine(new PermissionManager.ResetStats());
        assertEquals(0, stats().hits);
        jaci.invokeInLine(new PermissionManager.ClearCache());
        assertEquals(0, stats().size);
    }
}
