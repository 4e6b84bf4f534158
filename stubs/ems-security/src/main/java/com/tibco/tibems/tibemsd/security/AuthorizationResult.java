/*
 * Stand-in for the EMS server security API (com.tibco.tibems.tibemsd.security), which can't be had:
 * only what this project's callers use.
 */
package com.tibco.tibems.tibemsd.security;

import java.util.concurrent.TimeUnit;

/**
 * An immutable decision, with how long it may be cached and the destinations and actions it covers.
 */
public class AuthorizationResult {
    private final boolean allowed;
    private final long timeoutMillis;
    private final String destination;
    private final Action.Type[] types;

    /**
     * @param timeout how long the decision holds; 0 or less: not to be kept, Long.MAX_VALUE: never expires
     * @param destination the scope, may hold wildcards; null: the destination asked about
     * @param types the actions covered; none: the action asked about
     */
    public AuthorizationResult(boolean allowed, long timeout, TimeUnit unit, String destination, Action.Type... types) {
        this.allowed = allowed;
        this.timeoutMillis = timeout == Long.MAX_VALUE ? Long.MAX_VALUE : unit.toMillis(timeout);
        this.destination = destination;
        this.types = types == null || types.length == 0 ? null : types.clone();
    }

    public static AuthorizationResult grantNow() {
        return new AuthorizationResult(true, 0, TimeUnit.MILLISECONDS, null);
    }

    public static AuthorizationResult denyNow() {
        return new AuthorizationResult(false, 0, TimeUnit.MILLISECONDS, null);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public long getTimeout(TimeUnit unit) {
        return timeoutMillis == Long.MAX_VALUE ? Long.MAX_VALUE : unit.convert(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public String getDestination() {
        return destination;
    }

    public Action.Type[] getTypes() {
        return types == null ? null : types.clone();
    }

    /**
     * Whether the scope covers a destination: '*' stands for one name element, '>' for all that follow.
     */
    public boolean appliesTo(String dest) {
        if (destination == null) {
            return true;
        }
        String[] scope = destination.split("\\.", -1);
        String[] name = dest.split("\\.", -1);
        for (int i = 0; i < scope.length; i++) {
            if (scope[i].equals(">")) {
                return name.length > i;
            }
            if (i >= name.length || !(scope[i].equals("*") || scope[i].equals(name[i]))) {
                return false;
            }
        }
        return scope.length == name.length;
    }
}
