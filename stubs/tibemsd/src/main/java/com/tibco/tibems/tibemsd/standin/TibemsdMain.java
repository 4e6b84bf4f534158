/*
 * Stand-in for the EMS server daemon (tibemsd), which can't be had: a short main that loads the daemon's native
 * stand-in (libtibemsd) and does the daemon's part of the Java jobs, through the framework's contexts as the
 * daemon calls them: the database store, JAAS login and permission checks.
 */
package com.tibco.tibems.tibemsd.standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import com.tibco.tibems.tibemsd.internal.BufHandle;
import com.tibco.tibems.tibemsd.internal.Context;
import com.tibco.tibems.tibemsd.internal.NativeBufHandle;
import com.tibco.tibems.tibemsd.internal.SandboxContext;
import com.tibco.tibems.tibemsd.internal.Tibemsd;
import com.tibco.tibems.tibemsd.internal.db.CallableDataStore;
import com.tibco.tibems.tibemsd.internal.db.CallableDataStoreManager;
import com.tibco.tibems.tibemsd.internal.db.CallableMessage;

public class TibemsdMain {
    static final int TIMEOUT = 30000;

    static final String usage =
        "usage: tibemsd [--jdbc-url URL --jdbc-user USER --jdbc-password PASSWORD [--jdbc-driver CLASS]\n" +
        "                [--dialect CLASS] [--store NAME] [message ...]]\n" +
        "               [--jaas FILE --login USER:PASSWORD] [--authorizer CLASS --check USER:DESTINATION:FLAGS]\n" +
        "               [--classpath PATH]\n" +
        "  FLAGS: SEND 0x1, RECEIVE 0x2, BROWSE 0x4, PUBLISH 0x10, SUBSCRIBE 0x20, DURABLE 0x40, USE_DURABLE 0x80\n";

    public static void main(String[] args) throws Exception {
        Properties o = new Properties();
        List<String> messages = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length) o.setProperty(args[i].substring(2), args[++i]);
            else if (args[i].startsWith("--")) { System.err.print(usage); System.exit(1); }
            else messages.add(args[i]);
        }
        System.loadLibrary("tibemsd");

        Properties p = new Properties();
        p.setProperty("ems.com.tibco.tibems.tibemsd.internal.version", "8.6.0");
        try {
            Tibemsd.init(p);
            System.out.println("tibemsd stand-in started");

            if (o.getProperty("jdbc-url") != null) store(o, messages);
            if (o.getProperty("jaas") != null) jaas(o);
            if (o.getProperty("authorizer") != null) permission(o);
        } catch (Exception e) {
            // the contexts' pool threads would keep the JVM alive
            System.err.println("tibemsd stand-in failed: " + e);
            System.exit(1);
        }
        System.exit(0);
    }

    static void call(Context ctx, Object target, String method) throws Exception {
        ctx.invokeMethod(target, ctx.findMethod(target.getClass(), method), TIMEOUT);
    }

    static void store(Properties o, List<String> messages) throws Exception {
        SandboxContext ctx = new SandboxContext("dbstore");
        CallableDataStoreManager m = new CallableDataStoreManager();
        ctx.invoke(m, TIMEOUT);
        m.in_method_to_call = "createStore";
        m.in_name = o.getProperty("store", "$sys.dbstore");
        m.in_jdbcDriverClassName = o.getProperty("jdbc-driver", "org.mariadb.jdbc.Driver");
        m.in_jdbcUrl = o.getProperty("jdbc-url");
        m.in_username = o.getProperty("jdbc-user");
        m.in_password = o.getProperty("jdbc-password");
        m.in_dialect = o.getProperty("dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
        ctx.invoke(m, TIMEOUT);

        CallableDataStore cds = new CallableDataStore();
        cds.dataStore = m.dataStore;
        cds.activationTimeout = 30;
        call(ctx, cds, "open");
        call(ctx, cds, "lockStore");
        cds.sysRecId = 1;
        cds.schemaVersion = 1;
        cds.schemaUpdateNumber = 1;
        cds.sysVersion = "8.6.0";
        call(ctx, cds, "initializeDBStore");

        long base = System.currentTimeMillis() * 1000;
        for (int i = 0; i < messages.size(); i++) {
            byte[] body = messages.get(i).getBytes("UTF-8");
            NativeBufHandle h = new NativeBufHandle(body.length);
            h.getOutputStream().write(body);
            CallableMessage cm = new CallableMessage();
            call(ctx, cm, "createMessageRec");
            cm.in_msg = cm.out_msg;
            cm.seqno = i + 1;
            cm.destination = "queue.standin";
            cm.size = body.length;
            cm.bufHandle = h;
            call(ctx, cm, "setMsgHeadersAndBody");
            cm.storeId = base + i;
            call(ctx, cm, "setStoreId");
            cds.in_msg_rec_to_write = cm.in_msg;
            call(ctx, cds, "writeMessageRecord");
        }
        call(ctx, cds, "getSessionContext");
        for (int i = 0; i < messages.size(); i++) {
            cds.msgStoreId = base + i;
            call(ctx, cds, "readMessage");
            CallableMessage cm = new CallableMessage();
            cm.in_msg = cds.msg;
            call(ctx, cm, "getAllHeadersAndProperties");
            call(ctx, cm, "getBufHandle");
            BufHandle body = (BufHandle) cm.bufHandle;
            System.out.println("message " + cm.storeId + " on " + cm.destination + ": " + text(body)
                    + " (" + body.getClass().getSimpleName() + ")");
            body.release();
        }
        call(ctx, cds, "closeSessionContext");
        call(ctx, cds, "deleteLock");
        call(ctx, cds, "close");
        ctx.shutdown();
    }

    static String text(BufHandle h) throws Exception {
        InputStream in = h.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toString("UTF-8");
    }

    /** Creates one of the framework's callables, which the daemon reaches through JNI whatever their access. */
    static Callable<?> create(Context ctx, String className) throws Exception {
        Constructor<?> c = ctx.loadClass(className).getDeclaredConstructor();
        c.setAccessible(true);
        return (Callable<?>) c.newInstance();
    }

    static void set(Object target, String field, Object value) throws Exception {
        field(target, field).set(target, value);
    }

    static Object get(Object target, String field) throws Exception {
        return field(target, field).get(target);
    }

    static Field field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void jaas(Properties o) throws Exception {
        SandboxContext ctx = new SandboxContext("JAAS");
        ctx.addFiles(o.getProperty("classpath"));
        String auth = "com.tibco.tibems.tibemsd.internal.security.JAASAuthentication";
        Callable<?> init = create(ctx, auth + "$Initialize");
        set(init, "config_file", o.getProperty("jaas"));
        ctx.invokeInLine(init);
        String[] login = o.getProperty("login", ":").split(":", 2);
        Callable<?> l = create(ctx, auth + "$Login");
        set(l, "login_username", login[0]);
        set(l, "login_password", login[1]);
        set(l, "ip_addr", new byte[] {127, 0, 0, 1});
        set(l, "isAdmin", false);
        set(l, "conn_type", 0L);
        ctx.invoke(l, TIMEOUT);
        Object groups = get(l, "groups");
        System.out.println("login " + login[0] + ": " + get(l, "result")
                + ", groups " + (groups == null ? "[]" : Arrays.toString((Object[]) groups)));
        if ((Boolean) get(l, "result")) {
            Callable<?> logout = create(ctx, auth + "$Logout");
            set(logout, "state_obj", get(l, "state_obj"));
            ctx.invoke(logout, TIMEOUT);
        }
        ctx.shutdown();
    }

    static void permission(Properties o) throws Exception {
        SandboxContext ctx = new SandboxContext("JACI");
        ctx.addFiles(o.getProperty("classpath"));
        String pm = "com.tibco.tibems.tibemsd.internal.security.PermissionManager";
        Callable<?> init = create(ctx, pm + "$CallInitialize");
        set(init, "authClassName", o.getProperty("authorizer"));
        ctx.invokeInLine(init);
        String[] check = o.getProperty("check", "::0").split(":", 3);
        Callable<?> c = create(ctx, pm + "$CheckPermission");
        set(c, "userName", check[0]);
        set(c, "destination", check[1]);
        set(c, "actionFlags", Long.decode(check[2]));
        ctx.invokeInLine(c);
        System.out.println("permission " + check[0] + " " + check[1] + " " + check[2] + ": "
                + (!(Boolean) get(c, "answer_valid") ? "no answer" : (Boolean) get(c, "answer") ? "granted" : "denied"));
        ctx.shutdown();
    }
}
