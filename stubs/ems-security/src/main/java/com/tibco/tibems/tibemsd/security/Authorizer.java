/*
 * Stand-in for the EMS server security API (com.tibco.tibems.tibemsd.security), which can't be had:
 * only what this project's callers use.
 */
package com.tibco.tibems.tibemsd.security;

/**
 * The customer's permission plug-in, created by class name with a no-argument constructor.
 */
public interface Authorizer {

    /**
     * @return the decision, or null when the plug-in has no answer
     */
    AuthorizationResult isAllowed(String user, Action action);
}
