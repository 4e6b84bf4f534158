/*
 * Stand-in for the EMS server security API (com.tibco.tibems.tibemsd.security), which can't be had:
 * only what this project's callers use.
 */
package com.tibco.tibems.tibemsd.security;

import java.net.InetAddress;

import javax.security.auth.callback.Callback;

/**
 * A JAAS callback with which a login module asks the server about the connection.
 */
public class ConnectionInfoCallback implements Callback {

    public enum Type {
        CLIENT, ADMIN, ROUTE, FT
    }

    private InetAddress inetAddress;
    private Type type;
    private boolean ssl;
    private byte[] x509Data;

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isSSL() {
        return ssl;
    }

    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public byte[] getX509Data() {
        return x509Data;
    }

    public void setX509Data(byte[] x509Data) {
        this.x509Data = x509Data;
    }
}
