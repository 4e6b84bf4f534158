/*
 * Checks the string form of a property value against an optional maximum length
 * (constraint_maxlen) and an optional list of regular expressions (constraint_regex), at least one
 * of which must match the whole value. The length check runs first and the pattern check runs only
 * when it passes, so one call adds at most one result. A null value passes both checks.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.KeyPath;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StringConstraint extends AbstractConstraint {
	protected Number maxlength;
	protected List<String> matchOne;

	public StringConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
		super(keypath, property, value, constraint);
	}

	@Override
	public boolean validateConstraint() {
		boolean retVal = true;

		String s = (getValue() == null ? null : getValue().toString());
		// check max length
		if (s != null && maxlength != null && s.length() > maxlength.intValue()) {
			String m = getDefaultErrorMessage();
			if (m == null) {
				m = "The value for property ''{1}'' in {2} exceeds the maximum length of {3} characters.";
				m = MessageFormat.format(m,
						getValue(),
						getProperty(),
						getKeypath(),
						maxlength);
			}
			addValidationResult(m);
			retVal = false;
		}
		if (retVal) {
			if (s != null && matchOne != null) {
				boolean didMatch = false;
				// Patterns are compiled on every call. matches() requires the whole value to
				// match, so "[0-9]+" accepts "42" but not "42a".
				for (String p : matchOne) {
					Pattern pattern = Pattern.compile(p);
					Matcher m = pattern.matcher(s);
					if (m.matches()) {
						int regionStart = m.regionStart();
						int regionEnd = m.regionEnd();
						if (regionStart == 0 && regionEnd == s.length()) {
							didMatch = true;
							break;
						}
					}
				}
				// An empty constraint_regex array leaves matchOne empty, so every non-null value
				// fails here.
				if (! didMatch) {
					String m = getDefaultErrorMessage();
					if (m == null) {
						m = "The format of expected for ''{0}'' was not matched in ''{1}''.";
						m = MessageFormat.format(m,
								getProperty(),
								getValue());
					}
					addValidationResult(m);
					retVal = false;
				}
			}
		}
		return retVal;
	}

	@Override
	public Type getType() {
		return Type.STRING;
	}

	@Override
	public void init() {
		super.init();
		if (constraint.containsKey("constraint_maxlen")) {
			maxlength = ((Number) constraint.get("constraint_maxlen")).intValue();
		}

		if (constraint.containsKey("constraint_regex")) {
			Object t = constraint.get("constraint_regex");
			// Only an array is read: a single regex string is ignored, and non-string entries are
			// skipped.
			if (t instanceof JSONArray) {
				this.matchOne = new ArrayList<String>();
				JSONArray ja = (JSONArray) t;
				for (Object o : ja) {
					if (o instanceof String) {
						this.matchOne.add((String) o);
					}
				}
			}
		}
	}
}
