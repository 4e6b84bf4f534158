/*
 * Validates a server listen URL value: a null or blank value fails, and so does a URL that
 * EmsServerUrl cannot expand; each failure adds one result.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.KeyPath;

import java.text.MessageFormat;

import org.json.simple.JSONObject;

/**
 * A constraint checker to validate an EMS server url
 */
public class EmsServerUrlConstraint extends AbstractConstraint {

    public EmsServerUrlConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
        super(keypath, property, value, constraint);
    }

    @Override
    public boolean validateConstraint() {
        // A null value is treated as empty, so it fails the blank check below instead of throwing.
        String url = getValue() == null ? "" : getValue().toString();

        url = url.trim();
        if (url.length() == 0) {
            // A message supplied by the spec replaces the built-in one in both failure branches.
            String m = getDefaultErrorMessage();
            if (m == null) {
                m = "The ems listens url at ''{0}'' cannot be empty.";
                m = MessageFormat.format(m, getKeypath());
            }
            addValidationResult(m);
            return false;
        }

        // The trimmed string is checked, but the message below shows the untrimmed value.
        if (!EmsServerUrl.isValid(url)) {
            String m = getDefaultErrorMessage();
            if (m == null) {
                m = "The ems listens url ''{0}'' at ''{1}'' is invalid.";
                m = MessageFormat.format(m, getValue(), getKeypath());
            }
            addValidationResult(m);
            return false;
        }

        return true;
    }

    @Override
    public Type getType() {
        return Type.EMSURL;
    }

}
