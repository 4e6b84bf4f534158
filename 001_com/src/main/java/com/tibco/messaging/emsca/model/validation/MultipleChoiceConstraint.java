/*
 * Checks a comma-separated property value against the options list inherited from
 * ChoiceConstraint. Each entry is trimmed and looked up, and misses go into a set, so a repeated
 * bad entry is reported once. On any miss, one validation result is added: the default error
 * message if one is configured, otherwise a singular or plural text that lists the misses and all
 * options through join.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.KeyPath;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * This is a choice that allows multiple values to be set separated by commas.
 * 
 *
 */
public class MultipleChoiceConstraint extends ChoiceConstraint {

	public MultipleChoiceConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
		super(keypath, property, value, constraint);
	}

	@Override
	public boolean validateConstraint() {
		boolean ok = true;
		Object o = getValue();
		// A null or empty value passes unchecked, so an unset property is never reported here.
		if (o == null || "".equals(o)) {
			return true;
		}
		
		Set<String> badOptions = new HashSet<String>();
		// Example: "a, b,,c" gives "a", " b", "", "c". Trimming lets " b" match "b", and the empty
		// entry is looked up like any other.
		String[] split = ((String)getValue()).split(",");
		for (String s : split) {
			s = s.trim();
			boolean retVal = options.contains(s);
			if (!retVal) {
				badOptions.add(s);
			}
		}
		if (badOptions.size() > 0) {
			String m = getDefaultErrorMessage();
			if (m == null) {
				if (badOptions.size() > 1) { 
					m = "The values {0} in property {1} do not match valid options: {2}. Note options can only be separated by commas.";
					m = MessageFormat.format(m, 
							join(new ArrayList<String>(badOptions)),
							getProperty(), 
							join(options));
				} else {
					m = "The value {0} for property {1} is not one the valid options: {2}. Note options can only be separated by commas.";
					m = MessageFormat.format(m, 
							join(new ArrayList<String>(badOptions)),
							getProperty(), 
							join(options));
				}
			}
			addValidationResult(m);
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Joins values with ", " and shows an empty entry as '' so it stays visible in the message.
	 * Because badOptions is a HashSet, misses are not listed in input order.
	 */
	private String join(List<String> values) {
		if (values == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (sb.length() != 0) {
				sb.append(", ");
			}
			if ("".equals(v)) {
				v = "''";
			}
			sb.append(v);
		}
		return sb.toString();
	}

	@Override
	public Type getType() {
		return Type.MULTIPLE_CHOICE;
	}

}
