/*
 * Token for a string value, compared by its text and printed as it; unique swaps the text for
 * StringCache.unique's result and returns this token.
 */
package com.tibco.tibems.tibemsd.internal.security.token;

import com.tibco.tibems.tibemsd.internal.security.StringCache;

public class StringToken extends Token {
    private String s;

    StringToken(String s) {
        this.s = s;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check means a subclass instance never equals a StringToken.
        if ((o == null) || (o.getClass() != StringToken.class)) {
            return false;
        }
        return s.equals(((StringToken) o).s);
    }

    public int hashCode() {
        return s.hashCode();
    }

    public String toString() {
        return s;
    }

    Token unique() {
        s = StringCache.unique(s);
        return this;
    }
}
