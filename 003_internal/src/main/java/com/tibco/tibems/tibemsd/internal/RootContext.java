package com.tibco.tibems.tibemsd.internal;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Lightweight Context whose class loader has no URLs of its own and delegates to the loader of this class.
 */

public class RootContext extends Context {
    /**
     * Has no URLs of its own, so every lookup goes to the loader that loaded RootContext.
     */
    ClassLoader         classLoader     = new URLClassLoader(new URL[0],RootContext.class.getClassLoader());
    /**
     * One core thread and no upper bound. The SynchronousQueue holds no backlog, so a new thread
     * starts whenever none is idle. Threads idle for 60 seconds beyond the core thread exit.
     */
    ThreadPoolExecutor  executorService = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
    
    public RootContext(String name) throws InterruptedException  {
        super(name);
        // Field initializers have run by this point, so the class loader being registered is never
        // null.
        registerClassLoader();
    }

    @Override
    protected ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    protected ThreadPoolExecutor getExecutorService() {
        return executorService;
    }

}
