/*
 * Stand-in for the EMS server security API (com.tibco.tibems.tibemsd.security), which can't be had:
 * only what this project's callers use.
 */
package com.tibco.tibems.tibemsd.security;

import java.net.InetAddress;
import java.security.Principal;

/**
 * Details of the connection being authenticated, put in the login Subject for login modules to read.
 */
public interface ConnectionAttributes extends Principal {

    enum Type {
        CLIENT, ADMIN, ROUTE, FT
    }

    InetAddress getInetAddress();

    boolean isSSL();

    byte[] getX509Data();

    Type getType();
}
