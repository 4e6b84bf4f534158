/*
 * Times reflective no-argument invocations built by wrap, and publishes them as a JMX MBean along
 * with the owning Context's thread pool figures. Each invocation's duration is added to a bag
 * owned by the running thread. The getters take the allTallies lock to sum, maximise or minimise
 * across all registered bags. Durations are kept in nanoseconds and reported in seconds.
 */
package com.tibco.tibems.tibemsd.internal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.tibco.tibems.tibemsd.internal.LogOutputStream.TraceItem;

/* Statistics are collected for each thread in a thread local TallyBag to avoid
 * 		locking (on this shared data) while tallying:
 * 		local thread count
 * 		total time
 * 		maxTime
 * 		minTime
 * 
 * Every bag is also kept in allTallies so the monitor can aggregate them.
 * resetDurations invalidates all bags, so each thread starts a new one.
*/
public class ContextMonitor implements ContextMonitorMBean {
	
	/**
	 * Fields are written only by the thread that owns the bag. valid is cleared by resetDurations
	 * so that the owner stops using it.
	 */
	private class TallyBag {
		boolean valid = true;
		long tallyCount = 0;
		long totalTime = 0;
		long maxTime = 0;
		/**
		 * Starting at Long.MAX_VALUE makes the first tallied duration the minimum. getMinDuration
		 * reports an untouched value as 0.
		 */
		long minTime = Long.MAX_VALUE;
		/**
		 * Counted by tallyTimeout on the thread that caught the timeout.
		 */
		long timeoutCount;
	}
	/**
	 * Nanoseconds per second as a double, so 2,500,000,000 ns / scale gives 2.5 seconds.
	 */
	static final double scale = TimeUnit.SECONDS.toNanos(1);
	boolean showInvocations = false;
				
	Context ctx;
	ThreadLocal<TallyBag> localTally = new ThreadLocal<TallyBag>();
	List<TallyBag> allTallies = new ArrayList<TallyBag>();

	ContextMonitor(Context ctx) {
		this.ctx = ctx;
		// Invocation logging starts on when the system property named ems.monitor.context.
		// followed by the context name is set.
		if (System.getProperty("ems.monitor.context."+ctx.getName()) != null)
			showInvocations = true;
	}
	/**
	 * The pool getters read the live values of the Context's executor.
	 */
	public int getActiveCount() {
		return ctx.getExecutorService().getActiveCount();
	}
	public long getCompletedTaskCount() {
		return ctx.getExecutorService().getCompletedTaskCount();
	}
	public int getLargestPoolSize() {
		return ctx.getExecutorService().getLargestPoolSize();
	}
	public int getMaximumPoolSize() {
		return ctx.getExecutorService().getMaximumPoolSize();
	}
	public int getPoolSize() {
		return ctx.getExecutorService().getPoolSize();
	}
	public long getTaskCount() {
		return ctx.getExecutorService().getTaskCount();
	}
	
	public String getName() {
		return ctx.getName();
	}
	/**
	 * Total nanoseconds divided by scale times total calls. For example, bags of 3 calls/6e9 ns
	 * and 1 call/2e9 ns give 8e9/(1e9*4) = 2.0 seconds.
	 */
	public double getAverageDuration() {
		long totalTime = 0;
		long cnt = 0;
		synchronized(allTallies) {
			for (TallyBag bag : allTallies) {
				totalTime += bag.totalTime;
				cnt += bag.tallyCount;
			}
		}
		// Without this guard, 0/0.0 would report NaN.
		if (cnt == 0) return 0;
		else return totalTime/(scale*cnt);
	}
	public long getInvocationCount() {
		long cnt = 0;
		synchronized(allTallies) {
			for (TallyBag bag : allTallies) {
				cnt += bag.tallyCount;
			}
		}
		return cnt;
	}
	
	/**
	 * Reports 0 when no bag exists yet.
	 */
	public double getMaxDuration() {
		long max = 0;
		synchronized(allTallies) {
			for (TallyBag bag : allTallies) {
				if (bag.maxTime > max)
					max = bag.maxTime;
			}
		}
		return max/scale;
	}
	public double getMinDuration() {
		long min = Long.MAX_VALUE;
		synchronized(allTallies) {
			for (TallyBag bag : allTallies) {
				if (bag.minTime < min)
					min = bag.minTime;
			}
		}
		// No bags, or bags with no tallies, leave MAX_VALUE, which is reported as 0.
		if (min == Long.MAX_VALUE) min = 0;
		return min/scale;
	}
	/**
	 * Threads still hold their bags in localTally. Marking them invalid makes getTallyBag replace
	 * them. Otherwise they would keep tallying into bags no longer in the list, and those counts
	 * would never be reported.
	 */
	public void resetDurations() {
		synchronized(allTallies) {
			// Clear all the thread local instances.
			for (TallyBag bag : allTallies) {
				bag.valid = false;
			}
			allTallies.clear();
		}
		
	}
	
	/**
	 * Creates a bag on a thread's first tally or after a reset. It registers the bag in allTallies
	 * under the lock so that the getters see it.
	 */
	private TallyBag getTallyBag() {
		TallyBag bag = localTally.get();
		if (bag == null || !bag.valid) {
			bag = new TallyBag();
			synchronized(allTallies) {
				allTallies.add(bag);
				localTally.set(bag);
			}
		}
		return bag;
	}
	
	/**
	 * duration is in nanoseconds. MonitorCallable calls this from a finally block, so invocations
	 * that throw are timed too.
	 */
	void tally(long duration) {
		// thread local, so no lock is required for get or set.
		TallyBag bag = getTallyBag();

		bag.tallyCount++;
		bag.totalTime += duration;
		if (duration > bag.maxTime) {
			bag.maxTime = duration;
		}
		if (duration < bag.minTime) {
			bag.minTime = duration;
		}
	}
	/**
	 * Context.invoke calls this from the waiting thread, not the pool thread.
	 */
	public void tallyTimeout(int timeout_ms) {
		TallyBag bag = getTallyBag();
		bag.timeoutCount++;
	}
	
	/**
	 * Invokes the method with no arguments. It times the call and, when enabled, logs its start
	 * and finish.
	 */
	private class MonitorCallable implements Callable<Object> {
		Object target;
		Method method;
		MonitorCallable(Object target, Method method) {
			this.target = target;
			this.method = method;
		}
		@Override
		public Object call() throws Exception {
			Object o = null;
	
			// Logging needs both showInvocations and TR_JVM tracing.
			if (showInvocations && Tibemsd.isTracing(TraceItem.TR_JVM))
				Tibemsd.logStream(TraceItem.TR_JVM).println("Starting " + target.getClass().getName() + " in thread " + Thread.currentThread().getName());

			long startTime = System.nanoTime();
			long finishTime = 0;
			try {
				// Exceptions from the target arrive wrapped in InvocationTargetException, which
				// Context.logAndThrowException unwraps.
				o = method.invoke(target, (Object[])null);
			} finally {
				finishTime = System.nanoTime();
				tally(finishTime-startTime);
			}
			
			// Skipped when invoke threw, so a failed call logs only its start.
			if (showInvocations && Tibemsd.isTracing(TraceItem.TR_JVM))
				Tibemsd.logStream(TraceItem.TR_JVM).println("Finished " + target.getClass().getName() + " in thread " + Thread.currentThread().getName() + " in " + (finishTime-startTime) + " nanoseconds.");
			
			return o;
		}
	}
	
	/**
	 * Context passes Callable.call or a caller's method here, so every monitored invocation runs
	 * through MonitorCallable.
	 */
	Callable<Object> wrap(Object target, Method method) {
		return new MonitorCallable(target, method);
	}
	
	@Override
	public boolean getLogInvocations() {
		return this.showInvocations;
	}
	@Override
	public void logInvocations(boolean onOff) {
		this.showInvocations = onOff;
	}
}
