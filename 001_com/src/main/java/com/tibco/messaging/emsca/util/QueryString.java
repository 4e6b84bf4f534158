package com.tibco.messaging.emsca.util;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * QueryString with some added niceties:
 * - handle null values
 * - get integer values
 * - encode values
 * - produce string with keys sorted
 */
public class QueryString {

	public QueryString() {
	}
	
	public QueryString(HttpServletRequest request) throws IOException {
		this(request.getQueryString());
	}
	
	public QueryString(String qs) throws IOException {
		this();
		
		if (qs == null) {
			return;
		}
		
		// Parse the query string
		StringTokenizer st = new StringTokenizer(qs, "&;");
		// Both '&' and ';' separate pairs, and StringTokenizer skips the empty pairs between
		// adjacent separators.
		while (st.hasMoreTokens()) {
			String kv = st.nextToken();
			int sep = kv.indexOf('=');
			
			// note that the value here is different based on whether its set
			// e.g. ?foo=bar has a value bar, and ?foo has a null value
			String key;
			String value = null;
			if (sep == -1) {
				key = kv;
			} else {
				key = kv.substring(0, sep);
				if (kv.length() > sep+1) {
					value = kv.substring(sep+1);
				} else {
					// "?foo=" yields an empty string, while "?foo" yields null.
					value = "";
				}
			}
			
			key = URLDecoder.decode(key, "UTF-8");

			// Empty values skip decoding.
			if (value != null && value.length() > 0) {
				value = URLDecoder.decode(value, "UTF-8");
			}

			// multiple values are possible
			List<String> values = parameters.get(key);
			// A bare "?foo" still creates the key with an empty list, so containsParameter is true
			// while getParameter returns null.
			if (values == null) {
				values = new ArrayList<String>();
				parameters.put(key, values);
			}
			if (value != null) {
				values.add(value);
			}
		}
	}
	
	
	/**
	 * Although declared after the constructors, this is initialized before their bodies run, so
	 * parsing can use it.
	 */
	private Map<String,List<String>> parameters = new HashMap<String,List<String>>();
	
	
	/**
	 * Values are appended, never replaced. A null value records only the key.
	 */
	public void setParameter(String key, String value) {
		List<String> values = parameters.get(key);
		if (values == null) {
			values = new ArrayList<String>();
			parameters.put(key, values);
		}
		if (value != null) {
			values.add(value);
		}
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof QueryString) {
			QueryString qs = (QueryString)o;
			return parameters.equals(qs.parameters);
		}		
		return false;
	}
	
	
	@Override
	public int hashCode() {
		return parameters.hashCode();
	}
	
	
	@Override
	public String toString() {
		try {
			return getQueryString();
		} catch (IOException ex) {
			// should not happen
		}
		return null;
	}
	
	
	/**
	 * Keys are sorted, so equal parameter sets give the same string whatever the insertion order.
	 * For example, {b:[1], a:[]} gives "a&b=1". Empty values are written as bare keys, so "foo="
	 * comes back as "foo".
	 */
	public String getQueryString() throws IOException {
		StringBuilder sb = new StringBuilder();
		
		List<String> keys = new ArrayList<String>();
		keys.addAll(parameters.keySet());
		Collections.sort(keys);
		for (String key : keys) {
			String encodedKey = URLEncoder.encode(key, "UTF-8");
			List<String> values = parameters.get(key);
			if (values.isEmpty()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(encodedKey);
			}
			else {
				for (String v : values) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(encodedKey);
					if (v != null && v.length() > 0) {
						sb.append("=").append(URLEncoder.encode(v, "UTF-8"));
					}
				}
			}
		}
		
		return sb.toString();
	}
	
	
	public Set<String> getParameterNames() {
		// This is the map's live key set view, so removing from it removes parameters.
		return parameters.keySet();
	}
	
	
	public boolean containsParameter(String p) {
		return parameters.containsKey(p);
	}
	
	
	/**
	 * If there are multiple values, the first one is returned.
	 * @param p
	 * @return
	 */
	public String getParameter(String p) {
		List<String> v = parameters.get(p);
		if (v != null && v.size() > 0)
			return v.get(0);
		return null;
	}

	public String getParameter(String p, String defaultValue) {
		String retVal = getParameter(p);
		if (retVal == null) {
			retVal = defaultValue;
		}
		return retVal;
	}

	public List<String> getParameters(String p) {
		List<String> v = parameters.get(p);
		List<String> retVal = new ArrayList<String>();
		if (v != null) {
			retVal.addAll(v);
		}
		return retVal;
	}

	/**
	 * 
	 * @param p
	 * @return null if there is no such parameter, or its value is not a number
	 */
	public Integer getIntegerParameter(String p) {
		List<String> v = parameters.get(p);
		if (v != null && v.size() > 0) {
			try {
				// Only the first value is parsed: "12" gives 12, while "" or "x" gives null.
				return Integer.parseInt(v.get(0));
			} catch (NumberFormatException e) {
				// empty or not a number: as if absent
			}
		}
		return null;		
	}
	
	public Integer getIntegerParameter(String p, Integer defaultValue) {
		Integer retVal = getIntegerParameter(p);
		if (retVal == null) {
			retVal = defaultValue;
		}
		return retVal;
	}
	
	public boolean isEmpty() {
		return parameters.isEmpty();
	}
}
