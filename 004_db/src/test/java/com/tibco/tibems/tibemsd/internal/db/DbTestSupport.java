/*
 * Gives the database store tests the daemon's side of the work: JDBC URL, user and password come
 * from the ems.test.jdbc system properties, while the driver and the Hibernate dialect are fixed.
 * context() initialises Tibemsd once and creates one SandboxContext, "dbstore", through which the
 * other helpers run store code. call and tool run work on the context's pool threads with time
 * limits, and inLine runs it on the caller's thread. query opens a plain JDBC connection of its
 * own to read one value straight from the database.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import com.tibco.tibems.tibemsd.internal.BufHandle;
import com.tibco.tibems.tibemsd.internal.Context;
import com.tibco.tibems.tibemsd.internal.SandboxContext;
import com.tibco.tibems.tibemsd.internal.Tibemsd;
import com.tibco.tibems.tibemsd.internal.db.util.DBStoreInfo;
import com.tibco.tibems.tibemsd.internal.db.util.DBStoreUtilCallable;

/** The daemon's side of the store jobs: settings from system properties, calls through a context. */
class DbTestSupport {
    /**
     * Each of these three is null when its system property is not set.
     */
    static final String URL = System.getProperty("ems.test.jdbc.url");
    static final String USER = System.getProperty("ems.test.jdbc.user");
    static final String PASSWORD = System.getProperty("ems.test.jdbc.password");
    static final String DRIVER = "org.mariadb.jdbc.Driver";
    static final String DIALECT = "org.hibernate.dialect.MySQL5InnoDBDialect";
    static Context ctx;

    /**
     * Synchronized so that init and the context creation run only once, even when two threads ask
     * at the same time; later calls return the same ctx.
     */
    static synchronized Context context() throws Exception {
        if (ctx == null) {
            Properties p = new Properties();
            p.setProperty(Tibemsd.BUILD, "8.6.0");
            p.setProperty(Tibemsd.NO_REDIRECT, "1");
            Tibemsd.init(p);
            ctx = new SandboxContext("dbstore");
        }
        return ctx;
    }

    /** Runs a named no-argument method of a Callable record builder or store wrapper, as the daemon does. */
    static void call(Object target, String method) throws Exception {
        // context() is evaluated before the argument ctx.findMethod(...), so ctx is already set
        // when findMethod runs; the call may take up to 30 seconds.
        context().invokeMethod(target, ctx.findMethod(target.getClass(), method), 30000);
    }

    static void inLine(Object target, String method) throws Exception {
        context().invokeMethodInLine(target, ctx.findMethod(target.getClass(), method));
    }

    /**
     * The worker class is loaded by name through the context and used only through the
     * DBStoreUtilCallable interface; op and both flags are passed on unchanged, and the job may
     * take up to 60 seconds.
     */
    static void tool(String op, boolean exportToFile, boolean exportFlag) throws Exception {
        DBStoreInfo info = new DBStoreInfo();
        info.m_storeName = "teststore";
        info.m_dbstoreDriverName = DRIVER;
        info.m_dbstoreDriverURL = URL;
        info.m_dbstoreDriverUser = USER;
        info.m_dbstoreDriverPassword = PASSWORD;
        info.m_dbstoreDriverDialect = DIALECT;
        info.m_storeOp = op;
        info.m_delimiter = ";";
        DBStoreUtilCallable worker = (DBStoreUtilCallable) context().loadClass(
                "com.tibco.tibems.tibemsd.internal.db.CreateStoreCallable").newInstance();
        worker.setStoreInfo(info, exportToFile, exportFlag);
        ctx.invoke(worker, 60000);
    }

    static String query(String sql) throws Exception {
        java.sql.Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
        try {
            Statement s = c.createStatement();
            // execute returns false when the statement yields an update count, giving null;
            // otherwise the first column of the first row comes back as a string, for example "3"
            // for a COUNT(*), or null when there are no rows.
            if (!s.execute(sql)) {
                return null;
            }
            ResultSet rs = s.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            c.close();
        }
    }

    static CallableDataStore openStore(long activationTimeout) throws Exception {
        CallableDataStoreManager m = new CallableDataStoreManager();
        // The manager is invoked once before any in_ field is set and once more afterwards with
        // createStore and the connection settings.
        context().invoke(m, 30000);
        m.in_method_to_call = "createStore";
        m.in_name = "teststore";
        m.in_jdbcDriverClassName = DRIVER;
        m.in_jdbcUrl = URL;
        m.in_username = USER;
        m.in_password = PASSWORD;
        m.in_dialect = DIALECT;
        ctx.invoke(m, 30000);
        // The store the manager created is wrapped in a CallableDataStore and opened on a pool
        // thread with the given activation timeout.
        CallableDataStore cds = new CallableDataStore();
        cds.dataStore = m.dataStore;
        cds.activationTimeout = activationTimeout;
        call(cds, "open");
        return cds;
    }

    static byte[] read(BufHandle h) throws Exception {
        InputStream in = h.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read() returns -1, and returns everything read.
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
