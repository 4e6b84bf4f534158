package com.tibco.tibems.tibemsd.internal.db.util;

/**
 * One database store as the schema export tool sees it, and the operation to run on it.
 */
public class DBStoreInfo {
    public String m_storeName;
    public String m_dbstoreDriverName;
    public String m_dbstoreDriverURL;
    public String m_dbstoreDriverUser;
    public String m_dbstoreDriverPassword;
    public String m_dbstoreDriverDialect;
    /** "create", "drop" or "update" */
    public String m_storeOp;
    /** statement delimiter in the exported file, may be null */
    public String m_delimiter;
}
