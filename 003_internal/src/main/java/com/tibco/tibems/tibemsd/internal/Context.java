package com.tibco.tibems.tibemsd.internal;

import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.tibco.tibems.tibemsd.internal.LogOutputStream.TraceItem;

/**
 * Pairs a class loader with an executor. Code reaches the current Context through the thread's
 * context class loader, and tasks run either inline or on the executor.
 */
public abstract class Context {
	
	// Map of contexts by ClassLoader that can be used to associate code and context
	private static Map<ClassLoader,WeakReference<Context>> contextList = 
			new WeakHashMap<ClassLoader, WeakReference<Context>>();

	ContextMonitor mbean = null;
	ObjectName beanName = null;
	
	protected String name;
	protected boolean debug_loading = false;

	// points to Callable#call();
	private static Method callableMethod = null;
	
	static {
		try {
			callableMethod = Callable.class.getMethod("call", (Class<?>[])null);
		} catch(Exception e) {
			callableMethod = null;
		}
	}
	
	/**
	 * All constructors block on this latch until start() is called. Later start() calls have no
	 * further effect.
	 */
	private final static CountDownLatch started_latch = new CountDownLatch(1);
	
	public static void start() {
		started_latch.countDown();
	}
	
	private static void waitForStart() throws InterruptedException {
		started_latch.await();
	}
	
	/**
	 * Returns null when no context is registered for this thread's context class loader, or when
	 * that context has been garbage collected.
	 */
	public static Context currentContext() { 
		WeakReference<Context> ref = null;
		synchronized(contextList) {
			ref = contextList.get(Thread.currentThread().getContextClassLoader());
		}
		if (ref != null) 
			return ref.get();
		return null;
	}
	
	/**
	 * Keys are weak and values are wrapped in WeakReference, so this map keeps neither the loader
	 * nor the context alive.
	 */
	protected void registerClassLoader() {
		synchronized(contextList) {
			contextList.put(getClassLoader(), new WeakReference<Context>(this));
		}
	}

	
	abstract ThreadPoolExecutor getExecutorService();
	abstract ClassLoader getClassLoader();
	
	/**
	 * Blocks until start() has been called. With ems.monitor set, a ContextMonitor is registered
	 * under a JMX name built from the context name. JMX failures are printed and construction
	 * still completes.
	 */
	protected Context(String name) throws InterruptedException {
		
		// any static references to any context classes must wait for this latch.
		waitForStart();  
		
		this.name = name;
		
		debug_loading = (Tibemsd.getProperty("ems.debug.class_loader") != null);
		
		if (Tibemsd.getProperty("ems.monitor") != null) {
			try {
				MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
				beanName = new ObjectName("com.tibco.tibems.tibemsd.internal:type=Context,name="+this.name);
				mbean = new ContextMonitor(this);
				platformMBeanServer.registerMBean(mbean, beanName); 
			} catch (JMException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
    	}

		
		
	}
	
	/** Invoke a Callable object. The call is invoked as
	 *  a direct method call in the context of the caller. The ClassLoader set for the 
	 *  current thread is replaced with the Context's ClassLoader for the duration of the
	 *  call.   If an exception is thrown by 'call'  that exception is rethrown by 
	 *  invokeInLine.
	 * 
	 * @param callable
	 * @throws Exception
	 */
	public void invokeInLine(Callable<?> callable) throws Exception {
		this.invokeMethodInLine (callable, callableMethod);
	}

	/** Invoke a Callable object. The call is processed by a thread from the
	 *  ExecutorService. The current thread waits for the completion of the call 
	 * 	before returning. 
	 * 
	 * @param callable
	 * @throws Exception
	 */
	public void invoke(Callable<?> callable, int timeout_ms) 
			throws InterruptedException, TimeoutException, Exception {
		TimeoutException xe = null;
		Future<?> future = null;
		
		// With a monitor, the callable is wrapped so its run time is tallied.
		if (mbean == null) 
			future = this.getExecutorService().submit(callable);
		else 
			future = this.getExecutorService().submit(mbean.wrap(callable, callableMethod));
		
		try {
			// A timeout does not cancel the task; it keeps running on the executor.
			future.get(timeout_ms, TimeUnit.MILLISECONDS);
			return;
		} catch(TimeoutException e) {
			if (mbean != null) mbean.tallyTimeout(timeout_ms);
			xe = e;
		} catch(ExecutionException e) {
			// Always throws when the cause is an Exception or Error. Control returns here only for
			// another kind of Throwable.
			logAndThrowException(e);
			return;
		}
		
		// If control gets here, a TimeoutException was caught.
		if (callable instanceof TimeoutHandler)
			getExecutorService().submit(new TimeoutWatcher(future, (TimeoutHandler)callable));
		throw xe;
	}
	/**
	 * Waits on a pool thread for the timed-out task to finish, then calls timeout(). If the task
	 * throws, get() throws and timeout() is not called.
	 */
	private static class TimeoutWatcher implements Callable<Void> {
		Future<?> task;
		TimeoutHandler handler;
		TimeoutWatcher(Future<?> task, TimeoutHandler handler) {
			this.task = task;
			this.handler = handler;
		}
		public Void call() throws Exception {
			task.get();
			handler.timeout();
			return null;
		}
	}

	/**
	 * Unwraps the ExecutionException, then the InvocationTargetException, so callers see the
	 * exception thrown by the task itself.
	 */
	private void logAndThrowException(Throwable e) throws Exception {
		Throwable xe = e;
		if (xe instanceof ExecutionException && xe.getCause() != null)
			xe = xe.getCause();
		if (xe instanceof InvocationTargetException && xe.getCause() != null)
			xe = xe.getCause();
		if (LogOutputStream.isTracing(TraceItem.TR_JVMERR))
			xe.printStackTrace(Tibemsd.logStream(TraceItem.TR_JVMERR));
		
		if (xe instanceof Exception)
			throw (Exception)xe;
		if (xe instanceof Error)
			throw (Error)xe;
			
	}

	/** Submit a callable to  the ExecutorService and return. Uncaught exceptions
	 * 	are silently discarded.
	 */
	public void invokeAndAbandon(Callable<?> callable) {
		// Exceptions are held in the discarded Future and never reported.
		getExecutorService().submit(callable);
	}

	
	public Method findMethod(Class<?> clazz, String name) throws SecurityException, NoSuchMethodException {
		// Null parameter types select the no-argument method.
		return clazz.getMethod(name, (Class<Object>[])null);
	}

	public void  invokeMethod(final Object target, final Method method,  int timeout)  
			throws InterruptedException, TimeoutException, Exception {
		invoke(new MethodInvoker(target, method),timeout);
	}
	
	/** Invoke an object's method that has no parameters. The method is executed
	 * 		in the context of the current thread.  
	 * 
	 * @param target	object instance to call method on
	 * @param method	a reflection "Method" object
	 * @throws Exception
	 */
	public void  invokeMethodInLine(Object target, Method method) throws Exception {
		
		// The loader swap is undone in finally, even when the method throws.
		final Thread thread = Thread.currentThread();
		final ClassLoader priorClassLoader = thread.getContextClassLoader();
		thread.setContextClassLoader(getClassLoader());
		
		try {
			
			if (mbean == null) {
				// Reflection wraps the method's exceptions in InvocationTargetException, which
				// logAndThrowException unwraps.
				method.invoke(target, (Object[])null);		// bypass mbean
			} else {
				Callable<Object> callable = mbean.wrap(target,method);
				callable.call();
			}
			
		} catch (Exception e) {
			this.logAndThrowException(e);
		} finally {
			thread.setContextClassLoader(priorClassLoader);
		}
	}
	
	/**
	 * Runs a no-argument method on an executor thread, without changing that thread's context
	 * class loader.
	 */
	private static class MethodInvoker implements Callable<Void> {
		Object target;
		Method method;
		public MethodInvoker(Object target, Method method) {
			this.target = target;
			this.method = method;
		}
		public Void call() throws Exception {
			method.invoke(target, (Object[])null);
			return null;
		}	
	}

	public void  invokeMethodAndAbandon(Object target, Method method) {
		this.invokeAndAbandon(new MethodInvoker(target, method));
	}
	
	
	public boolean awaitTermination(long timeout, TimeUnit unit)
            throws InterruptedException {
		return getExecutorService().awaitTermination(timeout, unit);
	}

	public boolean isShutdown() {
		return getExecutorService().isShutdown();
	}

	public boolean isTerminated() {
		return getExecutorService().isTerminated();
	}

	public void shutdown() {
		// The bean is unregistered before the executor stops, so it is no longer visible once
		// shutdown begins.
		unregisterMBean();
		getExecutorService().shutdown();
	}

	public List<Runnable> shutdownNow() {
		unregisterMBean();
		return getExecutorService().shutdownNow();
	}
	/**
	 * A bean that is already gone is ignored. Clearing both fields makes later calls skip
	 * monitoring and makes repeated shutdowns harmless.
	 */
	private void unregisterMBean() {
		if (beanName != null) {
			try {
				MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
				platformMBeanServer.unregisterMBean(this.beanName);
			} catch (InstanceNotFoundException e) {
			} catch (MBeanRegistrationException e) {
			}
		}
		mbean = null;
		beanName = null;
	}
	public Class<?> loadClass(String name) throws ClassNotFoundException  {
		if (debug_loading) System.out.println(this.name +" loading " + name);
		return getClassLoader().loadClass(name);
	}
	
	@SuppressWarnings("unchecked")
	public Class<? extends Callable> loadCallable(String name)  throws ClassNotFoundException {
		Class<?> c = this.loadClass(name);
		if (Callable.class.isAssignableFrom(c))
			return (Class<? extends Callable>) c;
		else
			throw new ClassNotFoundException();
	}

	/**
	 * True when x is an instance of the named class or of a subclass of it.
	 */
	public boolean testExceptionType(String name, Throwable x) throws ClassNotFoundException {
		Class<?> c = this.loadClass(name);
		return c.isAssignableFrom(x.getClass());
	}

	
	public String getName() {
		return name;
	}
}
