/*
 * Declares a releasable, sized buffer handle that is read or written through streams, which may
 * throw InvalidBufferException.
 */
package com.tibco.tibems.tibemsd.internal;

import java.io.InputStream;
import java.io.OutputStream;

public interface BufHandle { 
	boolean isValid();
	long getSize();
	void release();
	InputStream getInputStream() throws InvalidBufferException;
	OutputStream getOutputStream() throws InvalidBufferException;
}
