/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A transport to another messaging system; type 2 is certified Rendezvous. */
public class TransportInfo extends Rec {

    TransportInfo(JSONObject m) {
        super(m);
    }

    public String getName() {
        return s("name");
    }

    public int getType() {
        return i("type_code");
    }
}
