/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;

/** An XA transaction that the server holds. */
public class TransactionInfo extends Rec {

    TransactionInfo(JSONObject m) {
        super(m);
    }

    public int getFormatId() {
        return i("format_id");
    }

    public byte[] getGlobalTransactionId() {
        return String.valueOf(m.containsKey("gtid") ? s("gtid") : "").getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getBranchQualifier() {
        return String.valueOf(m.containsKey("bqual") ? s("bqual") : "").getBytes(StandardCharsets.UTF_8);
    }

    public int getState() {
        return i("state");
    }

    /** The transaction's identity: format id, global transaction id and branch qualifier. */
    @Override
    public String toString() {
        return getFormatId() + ":" + (m.containsKey("gtid") ? s("gtid") : "") + ":" + (m.containsKey("bqual") ? s("bqual") : "");
    }
}
