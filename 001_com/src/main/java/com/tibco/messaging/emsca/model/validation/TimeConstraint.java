/*
 * Validates durations: a number with an optional suffix MSEC, SEC, MIN, HOUR or DAY, in any case,
 * is converted to milliseconds before the range test, and a bare number uses the default units.
 * The bounds in constraint_range are converted the same way, so "[1SEC,1MIN]" becomes 1000 to
 * 60000.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.KeyPath;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * This constraint tests the value has the correct range in seconds, minutes,
 * hours, days and/or milliseconds.
 * 
 *
 */
public class TimeConstraint extends NumberConstraint {
	private Time defaultUnits;

	public TimeConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
		super(keypath, property, value, constraint);
	}

	@Override
	void initDefaultUnits(JSONObject constraint) {
		// Stays MSEC when constraint_default_units names no Time constant, because valueOf throws
		// before assigning; the error is only logged.
		defaultUnits = Time.MSEC;

		if (constraint.containsKey("constraint_default_units")) {
			String u = (String) constraint.get("constraint_default_units");
			try {
				defaultUnits = Time.valueOf(u);
				if (defaultUnits == null) {
					throw new IllegalArgumentException();
				}
			} catch (Exception ex) {
				// this is a configuration error and can't be ignored
				CentralAdminServer.logger.log(Level.SEVERE, 
						"Configuration error, exception while parsing time units: "
						+ u, ex);
			}
		}
	}

	@Override
	void parseUnitSpec(JSONObject constraint) {
		// Replaces any configured units with "" and the five Time names, so a bare number passes
		// evalUnits.
		this.units = new JSONArray();
		((JSONArray)this.units).add("");
		((JSONArray)this.units).add(Time.MSEC.toString());
		((JSONArray)this.units).add(Time.SEC.toString());
		((JSONArray)this.units).add(Time.MIN.toString());
		((JSONArray)this.units).add(Time.HOUR.toString());
		((JSONArray)this.units).add(Time.DAY.toString());
	}
	
	@Override
	protected BigInteger parseMaxValue() {
		String max = range.maxValue();
		// An empty bound, as in "[0,]", gives null here, which leaves that side open.
		return parseValue(max);
	}

	@Override
	protected BigInteger parseMinValue() {
		String min = range.minValue();
		return parseValue(min);
	}

	@Override
	protected BigInteger parseValue(Object value) {
		String v = (value == null ? null : value.toString());
		if (v != null) {
			BigInteger number = Range.parseNumber(v);
			if (number != null) {
				// Example: "5min" gives 5 and "MIN", so the result is 5 * 60000 = 300000. An
				// unknown suffix makes Time.valueOf throw, which evalRange reports as a parse
				// error.
				String units = Range.parseUnits(v).toUpperCase();
				Time unit = units != null && !"".equals(units) ? Time.valueOf(units)
						: defaultUnits;
				BigInteger multiplier = new BigInteger(String.valueOf(unit.getMultiplier()));
				return number.multiply(multiplier);
			}
		}
		return null;
	}

	@Override
	public Type getType() {
		return Type.TIME;
	}
	
	@Override
	protected boolean evalUnits(String unit) {
		if (unit != null) {
			// Upper-casing matches parseValue, so lower-case suffixes pass.
			unit = unit.toUpperCase();
		}
		if ( !units.contains(unit) ) {
			addValidationResult( MessageFormat.format("The value ''{0}'' for property ''{1}'' does not have the proper units.",
							getValue(), 
							getProperty()) );
			return false;
		}
	    return true;
	}
}
