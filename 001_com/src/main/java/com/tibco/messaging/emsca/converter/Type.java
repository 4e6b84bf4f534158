package com.tibco.messaging.emsca.converter;

import java.text.MessageFormat;

/**
 * Various types that are accepted by an EMSCA configuration.
 * Each of these provides a way to convert the file content to the
 * corresponding json quantity.
 */
public enum Type {
	BOOLEAN, NUMBER, STRING, ARRAY;
	
	/**
	 * A null input gives null. A blank NUMBER gives null, and any other NUMBER goes through
	 * Long.parseLong, so "1.5" throws NumberFormatException. ARRAY always yields null.
	 */
	public Object toJsonValue(String toParse) throws Exception {
		if (toParse == null) return null;
		switch (this) {
		case STRING:
			return toParse;
		case NUMBER:
			//could be a blank string
			if (toParse.equals("")) return null;
			return Long.parseLong(toParse);
		case BOOLEAN:
			return parseBoolean(toParse);
		case ARRAY:
			break;
		}	
		return null;
	}
	
	private Boolean parseBoolean(String str) throws IllegalBooleanException {
		// Matching ignores case, so "Yes" gives TRUE. The error message shows the lowercased text.
		str = str.toLowerCase();
		//Several spellings are accepted for each value.
		if ("true".equals(str) || "enable".equals(str) ||
				"enabled".equals(str) || "yes".equals(str)
				|| "on".equals(str))
			return Boolean.TRUE;
		if ("false".equals(str) || "disable".equals(str) ||
				"disabled".equals(str) || "no".equals(str)
				|| "none".equals(str)  || "off".equals(str) 
				|| "".equals(str))
			return Boolean.FALSE;
		String m = "Invalid boolean value [{0}]";
		m = MessageFormat.format(m, str);
		throw new IllegalBooleanException(m);
	}
}
