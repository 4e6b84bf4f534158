/*
 * Operations that JMX clients may call to read, reset and switch statistics recording, each backed
 * by a method of NativeBufHandleStats.
 */
package com.tibco.tibems.tibemsd.internal;

/**
 * Management interface for NativeBufHandleStats
 */

public interface NativeBufHandleStatsMBean {
	void resetStats();
	void enable(boolean enable);
	boolean isEnabled();
    long getTotalCreated();
    long getJavaCreated();
    long getNativeCreated();
    long getTotalReleased();
    long getExplicitRelease();
    long getFinalizeRelease();
    long getMinSize();
    long getMaxSize();
    long getAvgSize();
}
