/*
 * Checks that a property value names an existing item in one or more lists of the server model.
 * init reads the list key paths, the name property, the filter and the flags from the constraint
 * spec. validateConstraint splits the value, parseOptions collects the valid names from every
 * path, and valuesMatch adds one result per value not found.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.util.KeyPath;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * This constraint is used to test if a reference name is valid from the
 * top level EMS server. The name is assumed to be in property
 * <code>name</code>, but that can be changed using the metamodel
 * configuration.
 * 
 *
 */
public class ReferenceConstraint extends AbstractConstraint {

	/**
	 * Either one key path String or a JSONArray of key paths; any other type yields no paths.
	 */
	protected Object listPath;
	protected String nameProperty;
	protected String filterKey;
	protected String filterValue;
	protected boolean allowMultipleValues;
	protected boolean allowEmpty;

	public ReferenceConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
		super(keypath, property, value, constraint);
	}

	@Override
	public boolean validateConstraint() {
		Object v = getValue();
		// With constraint_allow_empty, a null or empty value passes before any model lookup.
		if (allowEmpty) {
			if (v == null) {
				return true;
			} else if ("".equals(v)) {
				return true;
			}
		}
		List<String> options = parseOptions();
		List<String> values = new ArrayList<String>();
		// Without allowEmpty, a null value becomes "" and is then looked up like any name.
		String s = v == null ? "" : v.toString();
		if (allowMultipleValues) {
			// Entries are not trimmed: "a, b" checks "a" and " b", so " b" must appear with its
			// space among the options.
			String[] split = s.split(",");
			values.addAll(Arrays.asList(split));
		} else {
			values.add(s);
		}
		return valuesMatch(options, values);
	}
	
	protected List<String> parseOptions() {
		List<String> retVal = new ArrayList<String>();
		String[] modelPaths = new String[0];
		if (listPath instanceof JSONArray) {
			JSONArray a = (JSONArray)listPath;
			int max = a.size();
			modelPaths = new String[max];
			for (int i = 0; i < max; i++) {
				modelPaths[i] = (String)a.get(i);
			}
		} else if (listPath instanceof String) {
			modelPaths = new String[]{listPath.toString()};
		}
		
		// A path that resolves to nothing adds no names and no result. With no paths at all, only
		// the optional "" remains.
		for (String path : modelPaths) {
			List<String> options = parseOptions(path);
			if (options != null) {
				retVal.addAll(options);
			}
		}
		// Adding "" lets empty entries, such as the middle of "a,,b", pass when empty values are
		// allowed.
		if (allowEmpty) {
			retVal.add("");
		}
		return retVal;
	}

	@SuppressWarnings("unchecked")
	private List<String> parseOptions(String listPath) {
		// Resolves the path against the model held by the inherited context. A non-list result is
		// reported and contributes nothing.
		Object mo = context.getModel().getModelForKeypath(listPath);
		if (mo == null) {
			return null;
		}
		if (!(mo instanceof JSONArray)) {
			String m = "The key path for property ''{0}'' ({1}) didn't result in a list. The model may be corrupt.";
			m = MessageFormat.format(m, getProperty(), listPath);
			addValidationResult(m);
			return null;
		}
		return EmsServerModel.getItemNames((JSONArray)mo, nameProperty, filterKey, filterValue);
	}
	
	/**
	 * 
	 * @param options
	 * @param values
	 * @return True if all the values are contained in the options; otherwise false. Values that are not found will 
	 * create a validation result.
	 */
	protected boolean valuesMatch(List<String> options, List<String> values) {
		boolean retVal = true;
		for (String value : values) {
			// Each missing value adds its own result, so a configured default message may be added
			// several times.
			if (!options.contains(value)) {
				String m = getDefaultErrorMessage();
				if (m == null) {
				m = "The value ''{0}'' is not a valid reference name for ''{1}'' as it was not found in {2}.";
				m = MessageFormat.format(m, 
						value, 
						getProperty(),
						listPath);
				}
				addValidationResult(m);
				retVal = false;
			}
		}

		return retVal;
	}
	
	@Override
	public void init() {
		super.init();
		
		// constraint_list_path is required. The name property defaults to "name", and both flags
		// stay false unless set to a JSON boolean.
		listPath = constraint.get("constraint_list_path");
		if (listPath == null) {
			throw new IllegalArgumentException("constraint_list_path is missing from the configuration and it is required.");
		}
		nameProperty = (String)constraint.get("constraint_name_property");
		if (nameProperty == null) {
			nameProperty = "name";
		}
		filterKey = (String)constraint.get("constraint_filter_key");
		filterValue = (String)constraint.get("constraint_filter_value");
		Boolean allowMultipleValues = (Boolean)constraint.get("constraint_allow_multiple_values");
		if (allowMultipleValues != null) {
			this.allowMultipleValues = allowMultipleValues;
		}
		Boolean allowEmpty = (Boolean)constraint.get("constraint_allow_empty");
		if (allowEmpty != null) {
			this.allowEmpty = allowEmpty;
		}
	}

	@Override
	public Type getType() {
		return Type.REFERENCE;
	}

}
