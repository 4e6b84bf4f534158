/*
 * Checks that a property holds a JSON array, optionally of a size within a range. Each row is
 * validated through ConstraintValidator.gather against a single prototype, against the
 * key/value-filtered prototypes that match it, or both. init reads and checks the spec, and
 * validateConstraint then runs the type check, the size check and the row passes in that order. An
 * exception thrown while validating a row becomes a message on this constraint, so the remaining
 * rows are still checked.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.JSONPrettyPrinter;
import com.tibco.messaging.emsca.util.KeyPath;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ArrayConstraint extends AbstractConstraint {

    /**
     * Spec applied to every row when present.
     */
    private JSONObject prototype;
    /**
     * Filter objects, each holding constraint_filter_key, an optional constraint_filter_value and
     * prototype keys; a matching filter object is itself passed to gather as the row's prototype.
     */
    private JSONArray filteredPrototypes;
    /**
     * Allowed row count parsed from constraint_range; null means any size is accepted.
     */
    private Range arraySize;

    public ArrayConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
        super(keypath, property, value, constraint);
    }

    @Override
    public boolean validateConstraint() {
        if (getValue() != null) {
            if (!(getValue() instanceof JSONArray)) {
                addValidationResult(MessageFormat.format("The property ''{0}'' was expected to be a JSONArray.",
                        getProperty()));
                return false;
            }
        }
        JSONArray a = (JSONArray) getValue();
        // A null array counts as zero rows, so a size range that excludes zero still reports a
        // missing array.
        int len = (a == null ? 0 : a.size());
        // A size mismatch is recorded but does not stop the row checks.
        if (this.arraySize != null && !arraySize.isInRange(new BigInteger(String.valueOf(len)))) {
            addValidationResult(MessageFormat
                    .format("The property ''{0}'' was expected to be a JSONArray with a size matching the constraint ''{1}''.",
                            getProperty(), arraySize.toString()));
        }
        if (a!=null) {
            if (this.prototype != null) {
                processRows();    
            }
            if (this.filteredPrototypes != null) {
                filterRows();
            }
        }
        // Whatever gather records through the context is not counted here; only this constraint's
        // own messages decide the result.
        return getValidationResults().isEmpty();
    }

    public void processRows() {
        JSONArray a = (JSONArray) getValue();
        int max = a.size();
        for (int i = 0; i < max; i++) {
            KeyPath mp = new KeyPath(getKeypath(), i);
            try {
                JSONObject row = (JSONObject) a.get(i);
                // Each row is checked under the array's key path extended by the row index, so the
                // row's messages point at that row.
                ConstraintValidator.gather(mp, prototype, row, context);
            }
            catch (Exception ex) {
                String m = "Exception while validating ''{0}'': {1}";
                m = MessageFormat.format(m, mp, ex.getMessage());
                // Reported under the row's key path; a row that is not a JSON object fails the
                // cast and is reported this way.
                addValidationResult(mp, m);
            }
        }
    }

    /**
     * Returns every matching filter, not just the first. A filter matches when the row has its key
     * and either the filter has no value or both values are equal as strings. Example: filter
     * value 1 matches a row value "1", since both become "1".
     */
    private List<JSONObject> matchFilter(JSONObject value) {
        List<JSONObject> retVal = new ArrayList<JSONObject>();
        int max = this.filteredPrototypes.size();
        for (int i = 0; i < max; i++) {
            JSONObject filter = (JSONObject) this.filteredPrototypes.get(i);
            Object k = filter.get("constraint_filter_key");
            Object v = filter.get("constraint_filter_value");
            if (v != null) {
                v = v.toString();
            }

            if (value.containsKey(k)) {
                if (v == null) {
                    retVal.add(filter);
                }
                else if (v.equals(value.get(k).toString())) {
                    retVal.add(filter);
                }
            }
        }
        return retVal;
    }

    public void filterRows() {
        JSONArray a = (JSONArray) getValue();
        int max = a.size();
        for (int i = 0; i < max; i++) {
            KeyPath mp = new KeyPath(getKeypath(), i);
            JSONObject row = (JSONObject) a.get(i);
            try {
                List<JSONObject> matchedPrototypes = matchFilter(row);
                // A row matched by no filter is reported rather than skipped.
                if (matchedPrototypes != null && !matchedPrototypes.isEmpty()) {
                    for (JSONObject matchedPrototype : matchedPrototypes) {
                        ConstraintValidator.gather(mp, matchedPrototype, row, context);
                    }
                }
                else {
                    String m = "Unable to validate {0}, as no filter prototype was matched.";
                    m = MessageFormat.format(m, mp);
                    // Unlike in processRows, these messages carry the array's key path; the row
                    // path appears only in the text.
                    addValidationResult(m);
                }
            }
            catch (Exception ex) {
                String m = "Exception while validating ''{0}'': {1}";
                m = MessageFormat.format(m, mp, ex.getMessage());
                addValidationResult(m);
            }
        }
    }

    @Override
    public Type getType() {
        return Type.ARRAY;
    }

    @Override
    public void init() {
        super.init();
        // Any non-null constraint_default makes setup fail before validation runs.
        Object defaultValue = constraint.get("constraint_default");
        if (defaultValue != null) {
            throw new IllegalArgumentException("ArrayConstraint doesn't support constraint_default");
        }
        if (constraint.containsKey("constraint_range")) {
            // The value must be a String accepted by Range.fromString; any other type fails the
            // cast.
            String size = (String)constraint.get("constraint_range");
            this.arraySize = Range.fromString(size);
        }
        this.prototype = (JSONObject) constraint.get("constraint_prototype");
        this.filteredPrototypes = (JSONArray) constraint.get("constraint_prototype_filter");
        // Both may be given, in which case every row is checked against the prototype and then
        // against its matching filters.
        if (this.prototype == null && this.filteredPrototypes == null) {
            throw new IllegalArgumentException("ArrayConstraint requires constraint_prototype or constraint_prototype_filter properties.");
        }
        if (this.filteredPrototypes != null) {
            int max = this.filteredPrototypes.size();
            for (int i = 0; i < max; i++) {
                JSONObject filter = (JSONObject) this.filteredPrototypes.get(i);
                Object key = filter.get("constraint_filter_key");
                // A missing or empty filter key makes init throw, with the whole spec
                // pretty-printed in the message so it can be located.
                if (key == null || "".equals(key)) {
                    String conf = JSONPrettyPrinter.prettyPrint(constraint);
                    throw new IllegalArgumentException(
                            "ArrayConstraint using filters, requires at the least the name of property to filter on: " + conf);
                }
            }
        }
    }
}
