/*
 * Maps a metamodel constraint spec to a constraint object: the spec's type value picks a Type, the
 * five-argument create switches on it to construct the matching class, and the four-argument
 * create then calls init on the result before returning it. The String overload only wraps its
 * context and "/" in a new KeyPath and delegates to the four-argument create. Callers of the
 * five-argument overload get a constraint on which init has not been called and must call it
 * themselves.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.KeyPath;

import org.json.simple.JSONObject;

class ConstraintFactory implements IConstraintFactory {

    @Override
    public IConstraint create(String context, String property, Object value, JSONObject spec) {
        return create(new KeyPath(context, "/"), property, value, spec);
    }

    @Override
    public IConstraint create(KeyPath keypath, String property, Object value, JSONObject spec) {
        // The spec must contain the type key: a missing one gives null here, and the toString
        // below then throws NullPointerException.
        Object o = spec.get(IConstraint.TYPE_KEY);

        // Upper-casing lets the spec write the type in any case, so "number" selects NUMBER; a
        // name outside Type makes valueOf throw IllegalArgumentException.
        IConstraint.Type t = IConstraint.Type.valueOf(o.toString().toUpperCase());

        IConstraint c = create(keypath, property, value, spec, t);
        if (c != null) {
            // init runs right after construction, so the constraint has parsed its spec before the
            // caller invokes isValid.
            c.init();
        }
        return c;
    }

    public IConstraint create(KeyPath keypath, String property, Object value, JSONObject spec, IConstraint.Type t) {
        switch (t) {
        case AND:
            return new AndConstraint(keypath, property, value, spec);
        case BOOLEAN:
            return new BooleanConstraint(keypath, property, value, spec);
        case CHOICE:
            return new ChoiceConstraint(keypath, property, value, spec);
        case REFERENCE:
            return new ReferenceConstraint(keypath, property, value, spec);
        case DESTINATION_REFERENCE:
            return new DestinationReference(keypath, property, value, spec);
        case MULTIPLE_CHOICE:
            return new MultipleChoiceConstraint(keypath, property, value, spec);
        case NUMBER:
            return new NumberConstraint(keypath, property, value, spec);
        case STRING:
            return new StringConstraint(keypath, property, value, spec);
        case DATA:
            return new DataConstraint(keypath, property, value, spec);
        case TIME:
            return new TimeConstraint(keypath, property, value, spec);
        case NOT_NULL:
            return new NotNullConstraint(keypath, property, value, spec);
        case ARRAY:
            return new ArrayConstraint(keypath, property, value, spec);
        case EMSURL:
            return new EmsServerUrlConstraint(keypath, property, value, spec);
        case CUSTOM:
            return new CustomConstraint(keypath, property, value, spec);
        default:
            // Any other type (such as NULL) gets a no-op constraint.
            return new NullConstraint(keypath, property, value, spec);
        }
    }

}
