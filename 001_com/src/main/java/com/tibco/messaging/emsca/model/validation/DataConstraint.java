/*
 * Specialises the number constraint for data sizes: values and range bounds are converted to bytes
 * as BigIntegers, so they can be compared whatever unit each was written in. A bare number takes
 * the spec's default unit, and BYTES when the spec names none.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.KeyPath;

import java.math.BigInteger;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DataConstraint extends NumberConstraint {

    private Data defaultUnits;

    public DataConstraint(KeyPath keypath, String property, Object value, JSONObject constraint) {
        super(keypath, property, value, constraint);

    }

    @Override
    void initDefaultUnits(JSONObject constraint) {
        // An unknown or null unit name makes valueOf throw; the catch only logs, so defaultUnits
        // stays BYTES.
        defaultUnits = Data.BYTES;
        if (constraint.containsKey(CONSTRAINT_DEFAULT_UNITS_KEY)) {
            String u = (String) constraint.get(CONSTRAINT_DEFAULT_UNITS_KEY);
            try {
                defaultUnits = Data.valueOf(u);
                if (defaultUnits == null) {
                    throw new IllegalArgumentException();
                }
            }
            catch (Exception ex) {
                CentralAdminServer.logger.log(Level.SEVERE,
                        "Configuration error, exception while parsing data units: " + u, ex);
            }
        }
    }

    @Override
    protected void parseUnitSpec(JSONObject constraint) {
        // Sets the unit list to a fixed set without reading the spec; the empty entry stands for a
        // value written with no unit suffix.
        units = new JSONArray();
        units.add("");
        units.add(Data.BYTES.toString());
        units.add(Data.KB.toString());
        units.add(Data.MB.toString());
        units.add(Data.GB.toString());
    }

    @Override
    protected BigInteger parseMaxValue() {
        String maxValue = range.maxValue();
        return parseValue(maxValue);
    }

    @Override
    protected BigInteger parseMinValue() {
        String minValue = range.minValue();
        return parseValue(minValue);
    }

    @Override
    protected BigInteger parseValue(Object value) {
        String v = value == null ? null : value.toString();
        if (v != null) {
            BigInteger number = Range.parseNumber(v);
            if (number != null) {
                String units = Range.parseUnits(v);
                // Unit names must match Data exactly, so "KB" works but "kb" makes valueOf throw
                // IllegalArgumentException out of this method.
                Data unit = units == null || "".equals(units) ? defaultUnits : Data.valueOf(units);
                BigInteger multiplier = new BigInteger(String.valueOf(unit.getMultiplier()));
                // Example: with default units MB, "3" (number 3, no units) gives 3 × 1048576 =
                // 3145728; BigInteger keeps large GB values from overflowing a long.
                return number.multiply(multiplier);
            }
        }
        return null;
    }

    @Override
    public Type getType() {
        return Type.DATA;
    }

}
