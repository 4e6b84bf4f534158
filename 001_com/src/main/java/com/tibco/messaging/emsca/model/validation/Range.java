package com.tibco.messaging.emsca.model.validation;

import java.math.BigInteger;

/**
 * An interval read from text like "[0,10)". Square brackets are inclusive and parentheses
 * exclusive. The bound strings are kept for display, while min and max hold the numbers used in
 * comparisons.
 */
public class Range {
	private boolean includeMin;
	private boolean includeMax;
	private String minValue;
	private String maxValue;

	private BigInteger min;
	private BigInteger max;

	public Range(boolean includeMin, String minValue, boolean includeMax, String maxValue) {
		this.includeMin = includeMin;
		this.minValue = minValue;
		this.includeMax = includeMax;
		this.maxValue = maxValue;
		this.min = parseNumber(minValue);
		this.max = parseNumber(maxValue);
	}

	/**
	 * Indicates whether the minimum value should be included in the range
	 * 
	 * @return
	 */
	public boolean includeMin() {
		return includeMin;
	}

	/**
	 * Gets the value that represents the minimum value for the range.
	 * 
	 * This value may have units suffixed such as 1K, and must evaluated and
	 * converted using helper methods.
	 * 
	 * @return
	 */
	public String minValue() {
		return minValue;
	}

	/**
	 * Indicates whether the maximum value should be included in the range
	 * 
	 * @return
	 */
	public boolean includeMax() {
		return includeMax;
	}

	/**
	 * Gets the value that represents the maximum value for the range.
	 * 
	 * This value may have units suffixed such as 1K, and must evaluated and
	 * converted using helper methods.
	 * 
	 * @return
	 */
	public String maxValue() {
		return maxValue;
	}

	public BigInteger getMax() {
		return max;
	}

	public void setMax(BigInteger max) {
		this.max = max;
	}

	public BigInteger getMin() {
		return min;
	}

	public void setMin(BigInteger min) {
		this.min = min;
	}

	/**
	 * Reads the leading digits and minus signs of the provided value, up to
	 * the first other character.
	 * 
	 * This includes negative numbers.
	 * 
	 * @param v
	 * @return
	 */
	public static BigInteger parseNumber(String v) {
		if (v == null) {
			return null;
		}

		// For example, "10K" gives 10 and "K10" gives null.
		StringBuilder numberPart = new StringBuilder();
		for (char c : v.toCharArray()) {
			if (!Character.isDigit(c) && c != '-') {
				break;
			}
			numberPart.append(c);
		}
		
		 return numberPart.length() > 0 ? 
				 new BigInteger(numberPart.toString()) : null;
	}

	/**
	 * Basically reads from where <code>parseNumber()</code> leaves off.
	 * 
	 * @param v
	 * @return
	 */
	public static String parseUnits(String v) {
		if (v == null) {
			return null;
		}

		// For example, "10K" gives "K" and "10" gives "". A null input gives null.
		StringBuilder unitPart = new StringBuilder();
		boolean parsingNumber = true;
		int maxIndex = 0;
		for (char c : v.toCharArray()) {
			if (!parsingNumber) {
				break;
			}

			if (Character.isDigit(c) || c == '-') {
				maxIndex++;
			} else {
				/* we have reached the end of reading the number part
				 * The remainder of the String is the unit part.
				 */
				unitPart.append(v.substring(maxIndex));
				break;
			}
		}
		return unitPart.toString();
	}
	/**
	 * Throws IllegalArgumentException if the first or last character is not a bracket. An empty
	 * bound such as "[0,)" parses to null and means no limit on that side.
	 */
	public static Range fromString(String range) {
		final char first = range.charAt(0);
		if (first != '[' && first != '(') {
			throw new IllegalArgumentException();
		}
		boolean includeMin = (first == '[');

		final char last = range.charAt(range.length() - 1);
		if (last != ']' && last != ')') {
			throw new IllegalArgumentException();
		}
		boolean includeMax = last == ']';

		int comma = range.indexOf(',');
		String minValue = range.substring(1, comma).trim();
		String maxValue = range.substring(comma + 1, range.length() - 1).trim();

		return new Range(includeMin, minValue, includeMax, maxValue);
	}

	/**
	 * A null min or max places no limit on that side. For example, "(0,10]" accepts 1 through 10
	 * but not 0.
	 */
	public boolean isInRange(BigInteger v) {
		boolean minOK = false;
		boolean maxOK = false;

		if (min == null) {
			minOK = true;
		} else {
			int cv = v.compareTo(min);
			minOK = (this.includeMin() ? 
					cv >= 0 : 
					cv > 0);
		}

		if (max == null) {
			maxOK = true;
		} else {
			int cv = v.compareTo(max);
			maxOK = (this.includeMax() ? 
					cv <= 0 : 
					cv < 0);
		}

		return minOK && maxOK;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(includeMin ? '[' : '(');
		// Prints the bound text as given, so units such as 1K are kept.
		sb.append(minValue);
		sb.append(',');
		sb.append(maxValue);
		sb.append(includeMax ? ']' : ')');
		return sb.toString();
	}
}
