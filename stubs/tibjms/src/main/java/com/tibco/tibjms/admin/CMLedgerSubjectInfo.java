/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import java.util.List;

import org.json.simple.JSONObject;

/** A subject in a certified-messaging ledger. */
public class CMLedgerSubjectInfo extends Rec {

    CMLedgerSubjectInfo(JSONObject m) {
        super(m);
    }

    public String getSubject() {
        return s("subject");
    }

    public long getTotalMsgs() {
        return l("total_msgs");
    }

    public long getTotalSize() {
        return l("total_size");
    }

    public long getLastSent() {
        return l("last_sent");
    }

    public CMLedgerListenerInfo[] getListeners() {
        Object v = m.get("listeners");
        if (!(v instanceof List)) {
            return null;
        }
        List<?> l = (List<?>) v;
        CMLedgerListenerInfo[] a = new CMLedgerListenerInfo[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = new CMLedgerListenerInfo((JSONObject) l.get(i));
        }
        return a;
    }
}
