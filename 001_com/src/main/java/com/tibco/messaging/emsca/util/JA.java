package com.tibco.messaging.emsca.util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A builder over a live json-simple array.
 */
public class JA {
    private final JSONArray array;

    JA(JSONArray array) {
        this.array = array;
    }

    /** Appends a new object. */
    @SuppressWarnings("unchecked")
    public JO addElement() {
        JSONObject element = new JSONObject();
        array.add(element);
        return new JO(element);
    }

    /** Appends an object built on its own. */
    @SuppressWarnings("unchecked")
    public JO addElement(JO element) {
        array.add(element.toJSON());
        return element;
    }
}
