package com.tibco.tibems.tibemsd.internal;

import java.io.IOException;

/** Thrown when an invalid Buffer or one of its streams is accessed. */
public class InvalidBufferException extends IOException {
	/**
	 * Fixed serial version keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 7578698635836050635L;
}
