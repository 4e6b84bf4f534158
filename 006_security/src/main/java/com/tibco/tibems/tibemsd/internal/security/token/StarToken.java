/*
 * The '*' single-segment wildcard token; all instances are equal, hash to 0 and print as '*'.
 */
package com.tibco.tibems.tibemsd.internal.security.token;

public class StarToken extends Token {

    public StarToken() {
    }

    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if ((o == null) || (!(o instanceof StarToken))) {
            return false;
        }
        return true;
    }

    public int hashCode() {

        return 0;
    }

    public String toString() {

        return "*";
    }
}
