/*
 * The '>' wildcard token; all instances are equal to one another, hash to 1 and print as '>'.
 */
package com.tibco.tibems.tibemsd.internal.security.token;

public class GtToken extends Token {

    public GtToken() {
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (!(o instanceof GtToken))) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return 1;
    }

    public String toString() {
        return ">";
    }
}
