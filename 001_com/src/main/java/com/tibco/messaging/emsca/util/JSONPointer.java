package com.tibco.messaging.emsca.util;

import java.util.List;
import java.util.Map;

/**
 * JSON pointers (RFC 6901), /a/b/0, over json-simple objects and arrays.
 */
public class JSONPointer {

    /** @return the value the pointer names; the root for "" or "/"; null when there is none */
    public static Object resolve(String pointer, Object root) {
        if (pointer == null || pointer.isEmpty() || pointer.equals("/")) {
            return root;
        }
        Object current = root;
        // The -1 limit keeps trailing empty tokens, so "/a/" names the key "" under "a". A pointer
        // without a leading "/" is read the same as one with it.
        for (String token : pointer.substring(pointer.startsWith("/") ? 1 : 0).split("/", -1)) {
            // "~1" is decoded before "~0", so "~01" becomes "~1" and not "/".
            token = token.replace("~1", "/").replace("~0", "~");
            // A list index must be 1 to 9 digits, so parseInt can't overflow and "-" is refused.
            // An index at or past the size gives null instead of an exception.
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(token);
            } else if (current instanceof List && token.matches("\\d{1,9}") && Integer.parseInt(token) < ((List<?>) current).size()) {
                current = ((List<?>) current).get(Integer.parseInt(token));
            } else {
                return null;
            }
        }
        return current;
    }
}
