/*
 * Parses the command line into a DBStoreInfo and two flags. When an option is unknown, lacks its
 * value, or a required setting is missing, it prints the usage and exits with status 1. Otherwise
 * it loads the worker class by name, passes it the settings and runs it.
 */
package com.tibco.tibems.tibemsd.internal.db.util;

/**
 * The schema export tool: creates, drops or updates the schema of a database store.
 * <p>
 * The worker is loaded by class name from the class path, where the database store classes,
 * Hibernate and the JDBC driver are.
 */
public class tibemsschemaex {

    static final String WORKER = "com.tibco.tibems.tibemsd.internal.db.CreateStoreCallable";

    static final String usage =
        "usage: tibemsschemaex -store <name> -driver <class> -url <jdbc url> -user <user> -password <password>\n" +
        "                      -dialect <hibernate dialect> -create | -drop | -update\n" +
        "                      [-exportToFile] [-delimiter <text>] [-noexec]\n" +
        "  -exportToFile  write the statements to <name>.ddl.log instead of the console\n" +
        "  -noexec        do not run the statements against the database\n";

    public static void main(String[] args) throws Exception {
        System.out.println(tibemsschemaex_id.banner);
        DBStoreInfo info = new DBStoreInfo();
        boolean exportToFile = false;
        boolean exportFlag = true;
        try {
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                // Each value option takes the next argument; when it is the last one, args[++i]
                // runs off the end and the catch below turns that into the usage message. A
                // repeated option keeps its last value, and -create, -drop and -update store the
                // name without the dash.
                if (a.equals("-store")) info.m_storeName = args[++i];
                else if (a.equals("-driver")) info.m_dbstoreDriverName = args[++i];
                else if (a.equals("-url")) info.m_dbstoreDriverURL = args[++i];
                else if (a.equals("-user")) info.m_dbstoreDriverUser = args[++i];
                else if (a.equals("-password")) info.m_dbstoreDriverPassword = args[++i];
                else if (a.equals("-dialect")) info.m_dbstoreDriverDialect = args[++i];
                else if (a.equals("-delimiter")) info.m_delimiter = args[++i];
                else if (a.equals("-create") || a.equals("-drop") || a.equals("-update")) info.m_storeOp = a.substring(1);
                else if (a.equals("-exportToFile")) exportToFile = true;
                else if (a.equals("-noexec")) exportFlag = false;
                else throw new IllegalArgumentException("unknown option " + a);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            info.m_storeOp = null;
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            info.m_storeOp = null;
        }
        // Every setting except the delimiter is required; without -exportToFile and -noexec, the
        // statements go to the console and are run.
        if (info.m_storeOp == null || info.m_storeName == null || info.m_dbstoreDriverName == null
                || info.m_dbstoreDriverURL == null || info.m_dbstoreDriverDialect == null
                || info.m_dbstoreDriverUser == null || info.m_dbstoreDriverPassword == null) {
            System.err.print(usage);
            System.exit(1);
        }
        // A missing worker class, or one that does not implement DBStoreUtilCallable, makes main
        // end with that exception.
        DBStoreUtilCallable worker = (DBStoreUtilCallable) Class.forName(WORKER).newInstance();
        // The settings must be set before call, which does the work.
        worker.setStoreInfo(info, exportToFile, exportFlag);
        worker.call();
        System.out.println("Store " + info.m_storeName + ": " + info.m_storeOp + " done.");
    }
}
