/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A listener in a certified-messaging ledger. */
public class CMLedgerListenerInfo extends Rec {

    CMLedgerListenerInfo(JSONObject m) {
        super(m);
    }

    public String getName() {
        return s("name");
    }

    public long getLastConf() {
        return l("last_conf");
    }

    public boolean isDynamic() {
        return b("dynamic");
    }
}
