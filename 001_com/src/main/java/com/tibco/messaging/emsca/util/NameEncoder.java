package com.tibco.messaging.emsca.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Null-tolerant UTF-8 form encoding of names, in which a space becomes '+'.
 */
public class NameEncoder {

	public static String encodeName(String n) {
		if (n != null) {
			n = safeUrlEncode(n);
		}
		return n;
	}

	public static String decodeName(String n) {
		if (n != null) {
			n = safeUrlDecode(n);
		}
		return n;
	}
	
	public static String safeUrlEncode(String s) {
		try {
			// s can be null; any exception is ignored and s is returned unchanged
			s = URLEncoder.encode(s, "UTF-8");
		} catch (Exception x) {
		}
		return s;
	}
	
	/**
	 * A malformed escape, such as a lone '%', leaves the whole string undecoded instead of
	 * throwing.
	 */
	public static String safeUrlDecode(String s) {
		try {
			s = URLDecoder.decode(s, "UTF-8");
			
		} catch (IllegalArgumentException | UnsupportedEncodingException ex) {
			// do nothing!
		}
		return s;
	}

}
