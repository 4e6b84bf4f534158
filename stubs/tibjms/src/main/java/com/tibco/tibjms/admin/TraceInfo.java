/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

/** A set of trace items, as bits: 1L &lt;&lt; 13 configuration, 1L &lt;&lt; 35 configuration detail. */
public class TraceInfo {
    long items;

    TraceInfo(long items) {
        this.items = items;
    }

    public boolean hasItems(long mask) {
        return (items & mask) == mask;
    }

    public void addTraceItems(long mask) {
        items |= mask;
    }

    public void removeTraceItems(long mask) {
        items &= ~mask;
    }
}
