/*
 * Validates a numeric property: the value's leading number must lie in the range from
 * constraint_range, and any trailing suffix must be one of constraint_units, or absent when no
 * units are configured. Values listed in constraint_allow bypass both checks. init reads the spec,
 * and the protected parse hooks let TimeConstraint convert bounds and values to milliseconds
 * before the range test.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.util.KeyPath;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * This constraint tests whether the value is within the provided range and uses
 * allowed units.
 * 
 *
 */
public class NumberConstraint extends AbstractConstraint {
	/**
	 * Built from constraint_range in parseRangeSpec; its min and max are then replaced by the
	 * results of parseMinValue and parseMaxValue.
	 */
	protected Range range;

	protected BigInteger minValue;
	protected BigInteger maxValue;
	protected List<Object> units;
	protected List<Object> allowedValues;

	public NumberConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
		super(keypath, property, value, constraint);
	}

	@Override
	public boolean validateConstraint() {
		boolean ok = true;

		// bypass constraints if it is the special values
		if (isSpecialOption()) {
			return true;
		}

		if (units != null) {
			ok = evalRange(getValue());
			// The && skips the unit check, and its toString call, once evalRange has failed, which
			// includes a null value.
			ok = ok && evalUnits(Range.parseUnits(getValue().toString()));
		} else {
			ok = evalRange(getValue());
			if (ok) {
				//we are not expecting units, but are they present?
				String extra = Range.parseUnits(getValue().toString());
				if (extra != null && extra.length() > 0) {
					ok = false;
					addValidationResult(MessageFormat.format("The value ''{0}'' for property ''{1}'' has illegal characters.",
							getValue(),
							getProperty()));
				}
			}
		}
		return ok;
	}
	
	protected boolean evalUnits(String unit) {
		if ( !units.contains(unit) ) {
			addValidationResult( MessageFormat.format("The value ''{0}'' for property ''{1}'' does not have the proper units.", 
					getValue(), 
					getProperty()) );
			return false;
		}
	    return true;
	}

	/**
	 * Compares string forms, so an allowed -1 in the JSON matches the value "-1" and skips the
	 * range and unit checks.
	 */
	public boolean isSpecialOption() {
		if (value != null && allowedValues != null) {
			String tv = value.toString();
			for (Object o : allowedValues) {
				if (o.toString().equals(tv)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A null value returns false without adding a result.
	 */
	public boolean evalRange(Object value) {
		if (value != null) {
			String svalue = value.toString();

			/*
			 * If the minimum is zero, the value "-0" is rejected.
			 */
			BigInteger min = range.getMin();
			// BigInteger("-0") equals zero, so without this check "-0" would pass an inclusive
			// zero minimum.
			if (BigInteger.ZERO.equals(min)) {
				String t = svalue.trim();
				if ("-0".equals(t)) {
					String m = "The value ''-0'' for property ''{1}'' must be ''0'' or greater.";
					String range = (String) getConstraint().get("constraint_range");
					m = MessageFormat.format(m, value, getProperty(), range);
					addValidationResult(m);
					return false;
				}
			}

			BigInteger pv = null;
			// Range.parseNumber keeps every minus sign it reads, so "1-2" makes BigInteger throw;
			// the catch turns that into the parse error below.
			try {
				pv = parseValue(svalue);
			} catch (Exception e) {
				// do nothing it will be caught below
			}
			
			if (pv == null) {
				String m = "Error parsing value ''{0}'' for property ''{1}''. The specified value or units are not in the expected format.";
				String range = (String) getConstraint().get("constraint_range");
				m = MessageFormat.format(m, value, getProperty(), range);
				addValidationResult(m);
				return false;
			}

			// Bounds follow the brackets: "[0,100]" accepts 100, while "(0,100)" rejects it. A
			// null bound leaves that side open.
			if (range.isInRange(pv)) {
				return true;
			} else {
				String m = getDefaultErrorMessage();
				if (m == null) {
					m = "The value ''{0}'' for property ''{1}'' does not satisfy range constraint of ''{2}''.";
					String range = (String) getConstraint().get("constraint_range");
					m = MessageFormat.format(m, value, getProperty(), range);
				}
				addValidationResult(m);
			}
		}
		return false;
	}

	void initDefaultUnits(JSONObject constraint) {
		// do nothing
	}

	@Override
	public void init() {
		// initDefaultUnits must run before parseRangeSpec, because TimeConstraint's parseValue
		// uses the default units when converting the range bounds.
		super.init();
		initDefaultUnits(constraint);
		parseRangeSpec(constraint);
		parseUnitSpec(constraint);
		parseAllowedValues(constraint);
	}

	void parseUnitSpec(JSONObject constraint) {
		units = (List<Object>)constraint.get("constraint_units");
	}

	public void parseRangeSpec(JSONObject constraint) {
		// Range.fromString throws IllegalArgumentException unless the spec starts with [ or ( and
		// ends with ] or ).
		String rangeSpec = (String) constraint.get("constraint_range");

		range = Range.fromString(rangeSpec);
		BigInteger min = parseMinValue();
		range.setMin(min);
		BigInteger max = parseMaxValue();
		range.setMax(max);
	}
	
	protected void parseAllowedValues(JSONObject constraint) {
		allowedValues = (List<Object>)constraint.get("constraint_allow");
	}

	protected BigInteger parseMaxValue() {
		return range.getMax();
	}

	protected BigInteger parseMinValue() {
		return range.getMin();
	}

	protected BigInteger parseValue(Object value) {
		if (value == null || "".equals(value)) {
			return null;
		} else {
			// Only leading digits and minus signs are read, so "12K" yields 12. A non-numeric
			// value adds this result, and evalRange then adds its own parse error.
			BigInteger v = Range.parseNumber(value.toString());
			if (v == null) {
				addValidationResult(MessageFormat.format("The value {0} in property {1} is not a number.", 
						  value, 
						  getProperty()));
				return null;
			}
			return v;
		}
	}

	@Override
	public Type getType() {
		return Type.NUMBER;
	}
}
