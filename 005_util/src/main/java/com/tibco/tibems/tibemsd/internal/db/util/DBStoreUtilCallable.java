package com.tibco.tibems.tibemsd.internal.db.util;

import java.util.concurrent.Callable;

/**
 * The worker of the schema export tool, loaded by class name where Hibernate and the JDBC driver are.
 */
public interface DBStoreUtilCallable extends Callable<Void> {

    /**
     * @param exportToFile write the statements to &lt;store&gt;.ddl.log instead of the console
     * @param exportFlag run the statements against the database
     */
    void setStoreInfo(DBStoreInfo storeInfo, boolean exportToFile, boolean exportFlag);

    Void call() throws Exception;
}
