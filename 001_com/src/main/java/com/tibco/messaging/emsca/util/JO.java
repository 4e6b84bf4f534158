package com.tibco.messaging.emsca.util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A builder over a live json-simple object: what is added goes into the object itself.
 */
public class JO {
    private final JSONObject object;

    JO(JSONObject object) {
        this.object = object;
    }

    /** A new child object under the key, in place of any there. */
    @SuppressWarnings("unchecked")
    public JO addObject(String key) {
        JSONObject child = new JSONObject();
        object.put(key, child);
        return new JO(child);
    }

    /** A new child array under the key, in place of any there. */
    @SuppressWarnings("unchecked")
    public JA addArray(String key) {
        JSONArray child = new JSONArray();
        object.put(key, child);
        return new JA(child);
    }

    /** @return the child object; null when there is none */
    public JO getObject(String key) {
        Object o = object.get(key);
        return o instanceof JSONObject ? new JO((JSONObject) o) : null;
    }

    /** @return the child array; null when there is none */
    public JA getArray(String key) {
        Object o = object.get(key);
        return o instanceof JSONArray ? new JA((JSONArray) o) : null;
    }

    /** Sets a property; a null value is not set. @return this */
    @SuppressWarnings("unchecked")
    public JO addProperty(String key, Object value) {
        if (value != null) {
            object.put(key, value);
        }
        return this;
    }

    /** @return the object itself, not a copy */
    public JSONObject toJSON() {
        return object;
    }
}
