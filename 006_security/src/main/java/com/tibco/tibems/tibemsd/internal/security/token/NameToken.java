/*
 * Token for a name, equal to another NameToken with the same text and printed as that text; unique
 * swaps the name for StringCache.unique's result and returns this token.
 */
package com.tibco.tibems.tibemsd.internal.security.token;

import com.tibco.tibems.tibemsd.internal.security.StringCache;

class NameToken extends Token {
    private String name;

    NameToken(String name) {
        this.name = name;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (!(o instanceof NameToken))) {
            return false;
        }
        return name.equals(((NameToken) o).name);
    }

    public int hashCode() {
        // For the name "a", the hash is 31 × 97 + 3 = 3010.
        return 31 * name.hashCode() + 3;
    }

    public String toString() {
        return name;
    }

    Token unique() {
        name = StringCache.unique(name);
        return this;
    }
}
