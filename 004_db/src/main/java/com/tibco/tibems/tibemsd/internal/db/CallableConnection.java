/*
 * Moves values between public fields and a Connection. createConnRec stores a new Connection in
 * out_conn. Each setX copies its field into the Connection in in_conn, and each getX copies the
 * value back into the field. in_conn must hold a Connection before these calls, or the cast
 * throws. call does nothing and returns null.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.concurrent.Callable;

public class CallableConnection implements Callable<Void> {

    public long connType;

    public String user;

    public String clientId;

    public boolean newTempDests;

    public long connId;

    public long storeId;

    public Object out_conn; // holds a Connection

    public Object in_conn; // holds a Connection

    public Void call() throws Exception {
        return null;
    }

    /**
     * The accessors use in_conn rather than this new record.
     */
    public void createConnRec() {
        out_conn = new Connection();
    }

    /**
     * connType is cast from long to int before it is passed on, so a value outside int range loses
     * its high bits.
     */
    public void setConnType() {
        ((Connection) in_conn).setConnType((int) connType);
    }

    public void getConnType() {
        connType = ((Connection) in_conn).getConnType();
    }

    public void setUser() {
        ((Connection) in_conn).setUser(user);
    }

    public void getUser() {
        user = ((Connection) in_conn).getUser();
    }

    public void setClientId() {
        ((Connection) in_conn).setClientId(clientId);
    }

    public void getClientId() {
        clientId = ((Connection) in_conn).getClientId();
    }

    public void setNewTempDests() {
        ((Connection) in_conn).setNewTempDests(newTempDests);
    }

    public void getNewTempDests() {
        newTempDests = ((Connection) in_conn).getNewTempDests();
    }

    public void setConnId() {
        ((Connection) in_conn).setConnId(connId);
    }

    /**
     * The result goes into the public connId field rather than being returned.
     */
    public void getConnId() {
        connId = ((Connection) in_conn).getConnId();
    }

    public void setStoreId() {
        ((Connection) in_conn).setStoreId(storeId);
    }

    public void getStoreId() {
        storeId = ((Connection) in_conn).getStoreId();
    }
}
