/*
 * Holds a destination string and an action type as an Action value that equals any Action with the
 * same type and destination.
 */
package com.tibco.tibems.tibemsd.internal.security;

import com.tibco.tibems.tibemsd.security.Action;

class SimpleAction implements Action {

    private String destination;
    private Type type;

    SimpleAction(String destination, Type type) {
        // Both fields are required, so equals and hashCode can dereference them without null
        // checks.
        if (destination == null || type == null) {
            throw new NullPointerException();
        }
        this.destination = destination;
        this.type = type;
    }

    @Override
    public String getDestination() {
        return destination;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || (!(o instanceof Action))) {
            return false;
        }
        Action a = (Action) o;
        return type.equals(a.getType()) && destination.equals(a.getDestination());
    }

    @Override
    public int hashCode() {
        // Hashing only the destination agrees with equals, since equal actions always share a
        // destination.
        return destination.hashCode();
    }
}
