/*
 * Base for constraints that check one property value against a JSON spec and collect
 * ValidationResult messages. A constraint is built with its key path, property name, value and
 * spec, and init reads the error level. isValid then runs a fixed sequence. The spec's
 * constraint_type must match getType, a spec may not be both required and defaulted, a required
 * value must be non-empty, and an empty value is replaced by the default. Only then does the
 * subclass's validateConstraint run. Messages carry an editor link taken from constraint_url, or
 * derived from the key path and from the model held by the ValidationContext that isValid stores.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.model.EmsModelKeyPathUtils;
import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.util.KeyPath;
import com.tibco.messaging.emsca.util.NameEncoder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * This is the base class for Model Validation constraints.
 */
abstract class AbstractConstraint implements IConstraint {

    
    /**
     * Location in the server model of the object that owns the property; used in messages and to
     * derive the editor link.
     */
    protected KeyPath keypath;
    protected String property;
    /**
     * Value under test; isValid may replace it with constraint_default when it is null or an empty
     * string.
     */
    protected Object value;
    /**
     * JSON spec whose constraint_* keys drive the checks in this class and its subclasses.
     */
    protected JSONObject constraint;
    /**
     * Messages collected by this constraint; created empty in the constructor and only appended to
     * afterwards.
     */
    protected List<ValidationResult> validationResults;
    /**
     * Level given to messages added without an explicit level; null until init runs
     * parseErrorLevel.
     */
    protected ValidationResult.Level level;
    /**
     * Set by isValid, so editor links that need the model or the ACL index can only be built once
     * validation has started.
     */
    protected ValidationContext context;

    public AbstractConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
        this.keypath = keypath;
        this.property = property;
        this.value = value;
        this.constraint = constraint;
        this.validationResults = new ArrayList<ValidationResult>(); 
    }
    
    /**
     * The type name is upper-cased before Type.valueOf, so "string" and "STRING" select the same
     * constant; a name that is not a Type constant makes valueOf throw IllegalArgumentException.
     */
    private boolean validateType() {
        String t = (String)getConstraint().get("constraint_type");
        Type type = Type.valueOf(t.toUpperCase());
        if (getType()!=type) {
            addValidationResult("Invalid type " + t + " expecting type " + getType());
            return false;
        }
        return true;
    }
    
    /**
     * Only a null or empty-string value is replaced; any other value, including zero or false, is
     * kept.
     */
    private void registerDefault() {
        Object t = getConstraint().get("constraint_default");
        if (t!=null && (getValue()==null || "".equals(getValue()))) {
            this.value = t;
        }
    }

    /**
     * Presence of the key is what counts, so a spec whose constraint_default is null still reports
     * a default here.
     */
    public boolean hasDefault() {
        return getConstraint().containsKey("constraint_default");
    }

    /**
     * Presence alone makes the property required, whatever the key holds; a stored false still
     * counts as required.
     */
    public boolean isRequired() {
        return getConstraint().containsKey("constraint_required");
    }

    private boolean validateRequired() {
        boolean retVal = true;
        boolean isRequired = getConstraint().containsKey("constraint_required");
        if (isRequired) {
            // An empty string is treated the same as a missing value.
            retVal = getValue()!=null && !"".equals(getValue());
            if (!retVal) {
                String m = getDefaultErrorMessage();
                if (m==null) {
                    // Doubled single quotes are MessageFormat's escape for a literal quote, so the
                    // property name appears in single quotes in the output.
                    m = "Value for property ''{0}'' is required, but was not provided for {1}.";
                    m = MessageFormat.format(m, getProperty(), getKeypath());
                }
                addValidationResult(m);
            }
        }
        return retVal;
    }

    /**
     * Returns the spec's constraint_error_message with its placeholders filled in, or null when
     * the spec has none; callers take null as the cue to build their own message.
     */
    public String getDefaultErrorMessage() {
        return processDefaultErrorMessage((String) getConstraint().get("constraint_error_message"));
    }

    /**
     * Final, so every subclass runs the same sequence. Once isValid is false, the && stops
     * validateRequired and validateConstraint from running, but registerDefault still runs between
     * them. The required check therefore sees the original value and the subclass sees the
     * defaulted one. Example: a non-required spec with default "10" and an empty value passes the
     * required step, the value becomes "10", and validateConstraint checks "10".
     */
    public final boolean isValid(ValidationContext context) {
        this.context = context;
        boolean isValid = validateType();

        // registerDefault runs only after validateRequired, so a default could never satisfy a
        // required check; the combination is reported as a spec error.
        if (hasDefault() && isRequired()) {
            isValid = false;
            addValidationResult("The constraint cannot be required and provide a default value!");
        }
        isValid = isValid && validateRequired();
        registerDefault();
        isValid = isValid && validateConstraint();
        return isValid;
    }

    public abstract Type getType();

    @Override
    public void init() {
        parseErrorLevel(constraint);
    }

    /**
     * A missing constraint_error_level gives ERROR. The name is upper-cased, so "warning" gives
     * WARNING, and an unknown name makes valueOf throw IllegalArgumentException.
     */
    public void parseErrorLevel(JSONObject constraint) {
        Object v = constraint.get("constraint_error_level");
        if (v == null) {
            v = ValidationResult.Level.ERROR.toString();
        }
        v = v.toString().toUpperCase();
        this.level = ValidationResult.Level.valueOf((String)v);
    }

    public ValidationResult.Level getErrorLevel() {
        return this.level;
    }

    /**
     * Uses the configured level but the caller's key path, such as that of a single array row.
     */
    public void addValidationResult(KeyPath context, String report) {
        ValidationResult r = new ValidationResult(getErrorLevel(), report, getEditorUrl(), context);
        getValidationResults().add(r);
    }

    /**
     * Always ERROR, with the caller's editor link and key path instead of the derived ones.
     */
    public void addValidationErrorResult(String report, String editorUrl, KeyPath keyPath) {
        ValidationResult r = new ValidationResult(ValidationResult.Level.ERROR, report, editorUrl, keyPath);
        getValidationResults().add(r);
    }

    /**
     * Uses the configured level with this constraint's key path and derived editor link; the four
     * methods that follow keep the same path and link but fix the level regardless of the spec.
     */
    public void addValidationResult(String report) {
        ValidationResult r = new ValidationResult(getErrorLevel(), report, getEditorUrl(), getKeypath());
        getValidationResults().add(r);
    }

    public void addValidationErrorResult(String report) {
        ValidationResult r = new ValidationResult(ValidationResult.Level.ERROR, report, getEditorUrl(), getKeypath());
        getValidationResults().add(r);
    }

    public void addValidationWarningResult(String report) {
        ValidationResult r = new ValidationResult(ValidationResult.Level.WARNING, report, getEditorUrl(), getKeypath());
        getValidationResults().add(r);
    }

    public void addValidationInfoResult(String report) {
        ValidationResult r = new ValidationResult(ValidationResult.Level.INFO, report, getEditorUrl(), getKeypath());
        getValidationResults().add(r);
    }

    public void addValidationDebugResult(String report) {
        ValidationResult r = new ValidationResult(ValidationResult.Level.DEBUG, report, getEditorUrl(), getKeypath());
        getValidationResults().add(r);
    }

    public void addValidationResult(ValidationResult r) {
        getValidationResults().add(r);
    }

    public List<ValidationResult> getValidationResults() {
        // Falls back to an empty list if the field is null; the constructor always sets it, so the
        // field's list is what is normally returned.
        return this.validationResults == null ? Collections.<ValidationResult> emptyList() : this.validationResults;
    }

    /**
     * An explicit constraint_url in the spec takes precedence over the link derived from the key
     * path.
     */
    public String getEditorUrl() {
        String retVal = (String) getConstraint().get("constraint_url");
        if (retVal == null) {
            retVal = getEditorHash();            
        }
        return retVal;
    }

    public String getDisplayName() {
        return keypath.getConfigurationName();
    }

    /**
     * Builds a fragment link to the editor view for the key path. A path equal to "/" plus the
     * list type, such as "/queues" for list type "queues", gives "#queues/view". ACL entries link
     * to the user or group editor when the ACL index knows that name, and otherwise to the ACL
     * row. Other indexed items link by their encoded label. Non-list paths fall through a chain of
     * section checks, ending at "#server/properties".
     */
    private String getEditorHash() {
        String displayName = keypath.getConfigurationName();
        // No configuration name means no link, so getEditorUrl also returns null when the spec has
        // no constraint_url.
        if (displayName == null) {
            return null;
        }
        String listType = EmsModelKeyPathUtils.getListType(keypath);
        Integer index = EmsModelKeyPathUtils.getListTypeIndex(keypath);
        String path = keypath.getModelPath();
        if (path.equals("/"+listType)) {
            return "#"+listType+"/view";
        }
        
        if (EmsModelKeyPathUtils.isAclPath(keypath)) {
            // The list index from the key path selects the ACL entry in the model, which relies on
            // the context set by isValid.
            JSONArray acls = context.getModel().getAcls();
            JSONObject acl = (JSONObject)acls.get(index);
            if (acl.containsKey("user")) {
                String user = (String)acl.get("user");
                if (context.getAclIndex().hasUser(user))  {
                    user = NameEncoder.encodeName(user);
                    return "#users="+user+"/edit";
                } 
                // A user unknown to the ACL index falls back to editing the ACL row itself, e.g.
                // "#acls=3/edit" for index 3.
                return "#acls="+index+"/edit";
            }
            if (acl.containsKey("group")) {
                String group = (String)acl.get("group");
                if (context.getAclIndex().hasGroup(group))  {
                    group = NameEncoder.encodeName(group);
                    return "#groups="+group+"/edit";
                } 
                return "#acls="+index+"/edit";
            }
        }
        
        
        // Any other indexed path, including an ACL entry with neither user nor group, links to the
        // list item by its label at that index.
        if (index != null) {
            Object o = null;
            JSONArray a = (JSONArray)context.getModel().getModelForKeypath("/"+listType);
            if (a!=null) {
                o = a.get(index);
                if (o!=null) {
                    String name = EmsServerModel.labelForListItem((JSONObject)o, listType);
                    // The null test below applies to the encoded name, and the list view link is
                    // returned when it is null.
                    name = NameEncoder.encodeName(name);
                    if (name!=null) {
                        return "#"+listType+"="+name+"/edit";
                    }
                    return "#"+listType+"/view";
                }                
            }
            
            // An index with no model list for its type yields no link.
            return null;
        } else if (EmsModelKeyPathUtils.isFtPath(keypath)) {
            return "#server/ft";
        } else if (EmsModelKeyPathUtils.isSslPath(keypath)) {
            return "#server/ssl";
        } else if (EmsModelKeyPathUtils.isLdapPath(keypath)) {
            return "#server/ldap";
        } else if (EmsModelKeyPathUtils.isRouteViewProperty(keypath)) {
            return "#routes/view";
        } else if (EmsModelKeyPathUtils.isTraceLogProperty(keypath)) {
            return "#server/tracelog";
        } else if (EmsModelKeyPathUtils.isStoresPath(keypath)) {
            return "#stores/view";
        }
        return "#server/properties";
    }

    /**
     * Replaces only the first {$VALUE} with the current value, then only the first {$KEY_PATH}
     * with the key path; later occurrences stay as written. Example: "Bad {$VALUE} at {$KEY_PATH}"
     * with value 7 becomes "Bad 7 at " followed by the key path's string form. The value used is
     * the one held at call time, so messages built in validateRequired show the value before any
     * default is applied.
     */
    protected String processDefaultErrorMessage(String defaultErrorMessage) {
        String retVal = defaultErrorMessage;
        if (retVal != null) {
            int confToken = -1;
            confToken = retVal.indexOf("{$VALUE}");
            if (confToken != -1) {
                String left = retVal.substring(0, confToken);
                String right = retVal.substring(confToken + "{$VALUE}".length());
                retVal = left + getValue() + right;
            }
            confToken = retVal.indexOf("{$KEY_PATH}");
            if (confToken != -1) {
                String left = retVal.substring(0, confToken);
                String right = retVal.substring(confToken + "{$KEY_PATH}".length());
                retVal = left + getKeypath() + right;
            }
        }
        return retVal;
    }

    public KeyPath getKeypath() {
        return keypath;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public JSONObject getConstraint() {
        return constraint;
    }
    
    public ValidationContext getValidationContext() {
        return context;
    }
}
