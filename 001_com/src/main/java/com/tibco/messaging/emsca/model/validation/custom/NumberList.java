/*
 * Validates a comma-separated list of non-negative integers. An empty string fails the structure
 * check, a bad entry fails the parse, and the first bad entry stops the scan with one error.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Used to validate a comma-separated list of numbers.
 */
public class NumberList implements ICustomConstraint {

	@Override
	public boolean validate(CustomConstraint constraint) {
		boolean retVal = true;
		String value = (String) constraint.getValue();
		Set<String> bogus = new HashSet<String>();
		
		// Null or empty input passes without any error.
		if (value == null || "".equals(value)) return retVal;
		
		int count = countCommas(value);
		
		// String.split drops trailing empty strings, so "1,2," gives two parts against two commas.
		// The count mismatch with count + 1 exposes that trailing comma.
		String[] parts = value.split(",");
		// Leading or inner empty parts such as ",1" or "1,,2" keep the count equal. They fail
		// later in parseInt instead.
		if (parts.length != count + 1) {
			String m = "The value for {0} ''{1}'' is not properly formatted. ";
			m = MessageFormat.format(m, constraint.getKeypath().getProperty(), value);
			constraint.addValidationErrorResult(m);
			return false;		
		}
		
		for ( int i = 0; i < parts.length; i++ ) {
			String v = parts[i];
			try {
				// parseInt accepts no spaces, so "1, 2" fails at " 2" with the non-number message.
				// Values beyond int range fail the same way.
				int number = Integer.parseInt( v );
				// The error reports the whole value, not the offending part, and stops at the
				// first negative number.
				if ( number < 0 ) {
					String m = "The value for {0} ''{1}'' cannot contain negative numbers. ";
					m = MessageFormat.format(m, constraint.getKeypath().getProperty(), value);
					constraint.addValidationErrorResult(m);		
					retVal = false;  
					break;
				}
			} catch (Exception ex) {
				String m = "The value for {0} ''{1}'' can only be a number or a comma-separated list of numbers. ";
				m = MessageFormat.format(m, constraint.getKeypath().getProperty(),value);
				constraint.addValidationErrorResult(m);		
				retVal = false;
				break;
			}
		}
		return retVal;
	}

	private int countCommas(String v) {
		int count = 0;
		if (v != null) {
			char[] chars = v.toCharArray();
			for (int i=0,max=chars.length; i < max; i++)
				if (chars[i] == ',') count++;
		}
		return count;
	}

}
