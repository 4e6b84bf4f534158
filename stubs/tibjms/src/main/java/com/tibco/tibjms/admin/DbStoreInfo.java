/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A database store. */
public class DbStoreInfo extends StoreInfo {

    DbStoreInfo(JSONObject m) {
        super(m);
    }

    public String getDriverName() {
        return s("dbstore_driver_name");
    }

    public String getURL() {
        return s("dbstore_driver_url");
    }

    public String getUserName() {
        return s("dbstore_driver_username");
    }

    public String getDriverDialect() {
        return s("dbstore_driver_dialect");
    }
}
