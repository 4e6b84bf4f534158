package com.tibco.messaging.emsca.util;

import org.json.simple.JSONObject;

/**
 * Starts the JSON builders.
 */
public class JOJA {

    /** A builder over a new object. */
    public static JO newJO() {
        return new JO(new JSONObject());
    }

    /** A builder over an existing object. */
    public static JO newJO(JSONObject object) {
        return new JO(object);
    }
}
