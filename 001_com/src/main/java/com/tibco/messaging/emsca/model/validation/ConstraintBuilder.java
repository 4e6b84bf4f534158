/*
 * Static helpers that build the JSON constraint specs read by the constraint classes, with one
 * method family per constraint type. Each starts from newConstraint, which sets constraint_type
 * and, when asked, constraint_required and constraint_default. It then adds the type's own keys,
 * mostly only when their arguments are non-null. Overloads that take Java arrays wrap them with
 * Arrays.asList and delegate to the List versions.
 */
package com.tibco.messaging.emsca.model.validation;

import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ConstraintBuilder {

    /**
     * The type is stored through toString, and AbstractConstraint reads it back by upper-casing it
     * and calling Type.valueOf. constraint_required is written only for true, because the reader
     * tests whether the key is present, not its value. Passing required=true with a non-null
     * default builds a spec that isValid always rejects.
     */
    public static JSONObject newConstraint(IConstraint.Type type, boolean required, Object defaultValue) {
        JSONObject jo = new JSONObject();
        jo.put("constraint_type", type.toString());
        if (required) {
            jo.put("constraint_required", true);
        }
        if (defaultValue != null) {
            jo.put("constraint_default", defaultValue);
        }
        return jo;
    }

    /**
     * Adds constraint_maxlen only when maxLen is non-null.
     */
    public static JSONObject newStringConstraint(boolean required, Object defaultValue, Integer maxLen) {
        JSONObject jo = newConstraint(IConstraint.Type.STRING, required, defaultValue);
        if (maxLen != null) {
            jo.put("constraint_maxlen", maxLen);
        }
        return jo;
    }

    public static JSONObject newBooleanConstraint(boolean required, Object defaultValue) {
        return newConstraint(IConstraint.Type.BOOLEAN, required, defaultValue);
    }

    /**
     * range goes under constraint_range, units under constraint_units and allow under
     * constraint_allow; each key is left out when its argument is null.
     */
    public static JSONObject newNumericConstraint(boolean required, Object defaultValue, String range,
            List<Object> units, List<Object> allow) {
        JSONObject jo = newConstraint(IConstraint.Type.NUMBER, required, defaultValue);
        if (range != null) {
            jo.put("constraint_range", range);
        }
        if (units != null) {
            jo.put("constraint_units", units);
        }
        if (allow != null) {
            jo.put("constraint_allow", allow);
        }
        return jo;
    }

    /**
     * Arrays.asList gives fixed-size lists backed by the caller's arrays, so later writes to those
     * arrays show through in the spec.
     */
    public static JSONObject newNumericConstraint(boolean required, Object defaultValue, 
            String range, Object[] units, Object[] allow) {
        List<Object> unitsList = (units==null?null:Arrays.asList(units));
        List<Object> allowList = (allow==null?null:Arrays.asList(allow));
        return newNumericConstraint(required, defaultValue, range, unitsList, allowList);
    }

    /**
     * Same key layout as the numeric builder, but with no units.
     */
    public static JSONObject newDataConstraint(boolean required, Object defaultValue, String range, List<Object> allow) {
        JSONObject jo = newConstraint(IConstraint.Type.DATA, required, defaultValue);
        if (range != null) {
            jo.put("constraint_range", range);
        }
        if (allow != null) {
            jo.put("constraint_allow", allow);
        }
        return jo;
    }

    public static JSONObject newDataConstraint(boolean required, Object defaultValue, String range, Object[] allow) {
        List<Object> allowList = (allow==null?null:Arrays.asList(allow));
        return newDataConstraint(required, defaultValue, range, allowList);
    }

    /**
     * Same layout as the data builder, for the TIME type.
     */
    public static JSONObject newTimeConstraint(boolean required, Object defaultValue, String range, List<Object> allow) {
        JSONObject jo = newConstraint(IConstraint.Type.TIME, required, defaultValue);
        if (range != null) {
            jo.put("constraint_range", range);
        }
        if (allow != null) {
            jo.put("constraint_allow", allow);
        }
        return jo;
    }
    
    public static JSONObject newTimeConstraint(boolean required, Object defaultValue, String range, Object[] allow) {
        List<Object> allowList = (allow==null?null:Arrays.asList(allow));
        return newTimeConstraint(required, defaultValue, range, allowList);
    }

    /**
     * The choices list is stored as given; a null list leaves out constraint_choices, which
     * ChoiceConstraint.init then rejects.
     */
    public static JSONObject newChoiceConstraint(boolean required, Object defaultValue, List<String> choices) {
        JSONObject jo = newConstraint(IConstraint.Type.CHOICE, required, defaultValue);
        if (choices != null) {
            jo.put("constraint_choices", choices);
        }
        return jo;
    }

    public static JSONObject newChoiceConstraint(boolean required, Object defaultValue, String[] choices) {
        List<String> choicesList = (choices==null?null:Arrays.asList(choices));
        return newChoiceConstraint(required, defaultValue, choicesList);
    }

    /**
     * Same layout as the single-choice builder, for the MULTIPLE_CHOICE type.
     */
    public static JSONObject newMutipleChoiceConstraint(boolean required, Object defaultValue, List<String> choices) {
        JSONObject jo = newConstraint(IConstraint.Type.MULTIPLE_CHOICE, required, defaultValue);
        if (choices != null) {
            jo.put("constraint_choices", choices);
        }
        return jo;
    }

    public static JSONObject newMutipleChoiceConstraint(boolean required, Object defaultValue, String[] choices) {
        List<String> choicesList = (choices==null?null:Arrays.asList(choices));
        return newMutipleChoiceConstraint(required, defaultValue, choicesList);
    }

    /**
     * ArrayConstraint.init throws on any non-null constraint_default, so the default is fixed to
     * null here. A null prototype throws before the spec is returned, so no partial spec reaches
     * the caller.
     */
    public static JSONObject newArrayConstraint(boolean required, String sizeRange, JSONObject prototype) {
        JSONObject jo = newConstraint(IConstraint.Type.ARRAY, required, null);
        if (sizeRange != null) {
            jo.put("constraint_range", sizeRange);
        }
        if (prototype == null) {
            throw new IllegalArgumentException("Prototype is required.");
        }
        jo.put("constraint_prototype", prototype);
        return jo;
    }

    /**
     * Each element of prototype_filter needs a non-empty constraint_filter_key; that is checked by
     * ArrayConstraint.init, not here.
     */
    public static JSONObject newArrayConstraint(boolean required, String sizeRange, JSONArray prototype_filter) {
        JSONObject jo = newConstraint(IConstraint.Type.ARRAY, required, null);
        if (sizeRange != null) {
            jo.put("constraint_range", sizeRange);
        }
        if (prototype_filter == null) {
            throw new IllegalArgumentException("Prototype filter is required.");
        }
        jo.put("constraint_prototype_filter", prototype_filter);
        return jo;
    }

    /**
     * constraint_class is written even when className is null.
     */
    public static JSONObject newCustomConstraint(boolean required, Object defaultValue, String className) {
        JSONObject jo = newConstraint(IConstraint.Type.CUSTOM, required, defaultValue);
        jo.put("constraint_class", className);
        return jo;
    }

    /**
     * Copies the given specs into a new JSONArray under constraint_list, so the caller's list
     * object is not held by the spec, though the element objects are shared.
     */
    public static JSONObject newAndConstraint(boolean required, Object defaultValue, List<JSONObject> constraints) {
        JSONObject jo = newConstraint(IConstraint.Type.AND, required, defaultValue);
        JSONArray buf = new JSONArray();
        for (JSONObject c : constraints) {
            buf.add(c);
        }
        jo.put("constraint_list", buf);
        return jo;
    }

    /**
     * Only constraint_type is set: not required and no default.
     */
    public static JSONObject newNotNullConstraint() {
        return newConstraint(IConstraint.Type.NOT_NULL, false, null);
    }
}
