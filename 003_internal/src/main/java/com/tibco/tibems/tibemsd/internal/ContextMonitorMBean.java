/*
 * Management interface that the platform MBean server exposes for ContextMonitor: pool sizes, task
 * counts, durations in seconds, a reset operation and an invocation-logging switch.
 */
package com.tibco.tibems.tibemsd.internal;

public interface ContextMonitorMBean {
    public String getName();

 	public int getActiveCount();

	public long getInvocationCount();

	public long getTaskCount();

	public int getPoolSize();

	public int getMaximumPoolSize();

	public int getLargestPoolSize();

	public double getMaxDuration();

	public double getMinDuration();

	public double getAverageDuration();

	public void resetDurations();

	public boolean getLogInvocations();

	public void logInvocations(boolean onOff);
	
	
}
