package com.tibco.tibems.tibemsd.internal;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sandbox whose executor never discards submitted work.
 * <p>
 * When all threads are busy and the backlog is full, the submitting thread runs the task itself.
 */

public class UnlimitedSandboxContext extends SandboxContext {
    /**
     * Separate from the parent's lazily created executor. The override below makes all inherited
     * pool statistics read this one.
     */
    private ThreadPoolExecutor executorService;
    /**
     * A non-numeric property throws NumberFormatException while the object is being constructed.
     */
    private int thread_limit = Integer.valueOf(Tibemsd.getProperty(Tibemsd.LAZY_THREADS,"2"));
    
    public UnlimitedSandboxContext(String name) throws InterruptedException {
        super(name);
        if (thread_limit < 1) thread_limit = 1;
        BlockingQueue<Runnable> queue;
        int max = Integer.valueOf(Tibemsd.getProperty(Tibemsd.LAZY_BACKLOG,"1000"));
        // Negative backlog means no limit, zero means direct hand-off, and a positive value caps
        // the queue.
        if (max < 0) {
            queue = new LinkedBlockingQueue<Runnable>();
        } else if (max == 0) {
            queue = new SynchronousQueue<Runnable>();
        } else {
            queue = new LinkedBlockingQueue<Runnable>(max);
        }
        // Do not discard any work.  Otherwise same as super implementation.
        executorService = new ThreadPoolExecutor(thread_limit, thread_limit,
        		         60L,TimeUnit.SECONDS,
        		         queue, new SandboxThreadFactory(),new ThreadPoolExecutor.CallerRunsPolicy());
    }
    
    @Override
    protected ThreadPoolExecutor getExecutorService() {
        return executorService;
    }

}
