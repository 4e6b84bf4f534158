package com.tibco.messaging.emsca.converter;

/** Thrown when, during a read of a TIBEMS conf file, text is encountered
 * that is intended to represent a boolean value but that is not recognized
 * as a valid boolean value. 
 */
public class IllegalBooleanException extends IllegalArgumentException {

	/**
	 * Fixed because exceptions are serializable.
	 */
	private static final long serialVersionUID = 1L;

	public IllegalBooleanException() {
	}

	public IllegalBooleanException(String s) {
		super(s);
	}

}
