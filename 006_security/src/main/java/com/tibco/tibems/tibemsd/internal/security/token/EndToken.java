/*
 * A marker token that ends every stored path; all instances are equal, hash to 2 and print as
 * empty text.
 */
package com.tibco.tibems.tibemsd.internal.security.token;

public class EndToken extends Token {
    public EndToken() {
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (!(o instanceof EndToken))) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return 2;
    }

    public String toString() {
        return "";
    }
}
