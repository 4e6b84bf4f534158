/*
 * Turns on two trace items (bits 1L << 35 and 1L << 13) in an EMS server's trace buffer for a
 * while, and gives the buffer a size when it is zero. enableLogging records in flags which of
 * these it changed, and disableLogging undoes only those, so it should follow enableLogging on the
 * same instance. getTraceBuffer fetches the buffer text once and caches it.
 */
package com.tibco.messaging.emsca.internal;

import com.tibco.messaging.emsca.util.ExceptionUtil;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.tibco.tibjms.admin.TraceInfo;

public class TraceBuffer {
    private boolean didSetConfigDetail;
    private boolean didSetConfig;
    private boolean didSetBufferTraceSize;

    private long originalBufferTraceSize;
    private String[] traceBuffer;
    private TibjmsAdmin admin;
    
    /**
     * 4 * 1024 * 1024 + 42 = 4,194,346. disableLogging restores the original size only while the
     * server still reports exactly this value, so a size that someone else changed in the meantime
     * is kept.
     */
    private final static long TEMP_BUFFER_TRACE_SIZE = 1024*1024*4 + 42;
    
    public TraceBuffer(TibjmsAdmin admin) {
	this.admin = admin;
    }


    public void enableLogging() throws TibjmsAdminException {
	didSetConfigDetail = false;
	didSetConfig = false;
	didSetBufferTraceSize = false;
	
	ServerInfo si = admin.getInfo();
	originalBufferTraceSize = si.getTraceBufferSize();
	TraceInfo ti = si.getTraceBufferTraceInfo();
	if (!ti.hasItems(1L << 35)) {
	    ti.addTraceItems(1L << 35);
	    didSetConfigDetail = true;
	}
	if (!ti.hasItems(1L << 13)) {
	    ti.addTraceItems(1L << 13);
	    didSetConfig = true;
	}
	if (didSetConfigDetail || didSetConfig) {
	    si.setTraceBufferTraceInfo(ti);
	    admin.updateServer(si);
	}

	// if the buffer trace size is 0, def set it to something.
	if (originalBufferTraceSize == 0L) {
	    // Info is read again after any trace-item update, before the size is set.
	    si = admin.getInfo();
	    si.setTraceBufferSize(TEMP_BUFFER_TRACE_SIZE);
	    admin.updateServer(si);
	    didSetBufferTraceSize = true;
	}
    }

    public void disableLogging() throws TibjmsAdminException {
	ServerInfo si = admin.getInfo();
	if (didSetBufferTraceSize) {
	    if (si.getTraceBufferSize() == TEMP_BUFFER_TRACE_SIZE) {
		si.setTraceBufferSize(originalBufferTraceSize);
		admin.updateServer(si);
	    }
	}

	si = admin.getInfo();
	TraceInfo ti = si.getTraceBufferTraceInfo();
	if (ti.hasItems(1L << 35) && didSetConfigDetail) {
	    ti.removeTraceItems(1L << 35);
	}
	if (ti.hasItems(1L << 13) && didSetConfig) {
	    ti.removeTraceItems(1L << 13);
	}
	if (didSetConfig || didSetConfigDetail) {
	    si.setTraceBufferTraceInfo(ti);
	    admin.updateServer(si);
	}

    }

    public String[] getTraceBuffer() {
	// The first result is cached and never fetched again, including an exception turned into a
	// one-element array of its text.
	if (traceBuffer == null) {
	    try {
		traceBuffer =  admin.getTraceBuffer(true);
	    } catch (Exception ex) {
		traceBuffer = new String[]{ ExceptionUtil.toString(ex) };
	    }
	}
	return traceBuffer;
    }
}
