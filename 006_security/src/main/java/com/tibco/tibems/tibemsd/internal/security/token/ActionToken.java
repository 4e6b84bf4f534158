/*
 * Token for an action type: two ActionTokens are equal exactly when they hold the same Action.Type
 * constant, the hash is the constant's hash, and the text form is the constant's name.
 */
package com.tibco.tibems.tibemsd.internal.security.token;

import com.tibco.tibems.tibemsd.security.Action;

class ActionToken extends Token {
    private final Action.Type type;

    ActionToken(Action.Type type) {
        this.type = type;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (!(o instanceof ActionToken))) {
            return false;
        }
        return type == ((ActionToken) o).type;
    }

    public int hashCode() {
        return type.hashCode();
    }

    public String toString() {
        return type.name();
    }
}
