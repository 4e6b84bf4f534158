package com.tibco.tibems.tibemsd.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sandbox Context
 * <p>
 * This class provides an isolated execution environment for a logical group of threads.
 * <p>
 * In particular it maintains its own pair of class loader and executor service.
 *
 */

public class SandboxContext extends Context {
    private volatile URLClassLoader classLoader = null;
    /**
     * Collects URLs until the class loader is built. After that it is set to null, which marks the
     * classpath as frozen.
     */
    private List<URL> url_list = new ArrayList<URL>(64);
    private volatile ThreadPoolExecutor executorService = null;
    
    /**
     * Pool threads share one thread group named after the context and are named "name: 1", "name:
     * 2" and so on.
     */
    class SandboxThreadFactory implements ThreadFactory {
        ThreadGroup      sandbox_threadgroup = new ThreadGroup(name);
        AtomicInteger    index               = new AtomicInteger(0);
        
        public Thread newThread(Runnable r) {
            int localIndex = index.incrementAndGet();
            Thread t = new Thread(sandbox_threadgroup, r, name + ": " + localIndex);
            // Threads of the pool use the sandbox class loader as their context class loader.
            t.setContextClassLoader(getClassLoader());
            return t;
        }
    }
    
    public static SandboxContext currentContext() {
        return (SandboxContext) Context.currentContext();
    }

    public SandboxContext(String name) throws InterruptedException {
        super(name);
    }
    
    /**
     * Adds a URL to the classpath
     * <p>
     * Fails once the class loader has been created.
     * @param url
     */
    public synchronized void addURL(URL url) {
        // Null means the class loader already exists, so later URLs could never be seen.
        if (url_list == null) {
            throw new IllegalStateException("Cannot add to classpath after first use.");
        }
        if (Tibemsd.getProperty(Tibemsd.DUMP_CLASSPATH) != null) System.out.println("Context: " + this.name + " adding "+ url);
        // Duplicates are ignored, so adding the same URL twice keeps its first position.
        if (!url_list.contains(url)) {
            url_list.add(url);
        }
    }
    
    /**
     * Return array of URL
     */
    public URL[] getURLs() {
        // Forces creation of the class loader, so no URLs can be added after this call.
        return getClassLoader().getURLs();
    }
    
    /**
     * @param jarname
     * @throws MalformedURLException 
     */
    public void addFile(String jarname) throws MalformedURLException {
        File jarfile = new File(jarname);
        addURL(jarfile.toURI().toURL());
    }
    
    /**
     * @param file
     * @throws MalformedURLException 
     */
    public void addFile(File file) throws MalformedURLException {
        addURL(file.toURI().toURL());
    }

    /**
     * Split string passed in around path.separator and add as urls to classpath
     * @param newpaths
     * @throws MalformedURLException 
     */
    public void addFiles(String newpaths) throws MalformedURLException {
        // Every entry is tried, and only the first failure is rethrown at the end. Entries that
        // are valid are still added.
        MalformedURLException firstException = null;
        if (newpaths == null) return;
        // Falls back to ";" if path.separator is unset. On Unix "a.jar:classes" becomes a.jar and
        // classes/.
        for (String newpath : newpaths.split(System.getProperty("path.separator",";"))) {
            if (!newpath.equals("")) {
                // URLClassLoader treats a URL without a trailing slash as a jar, so directory
                // entries get one.
                if (!newpath.toLowerCase().endsWith(".jar") && !newpath.endsWith("/")) {
                    newpath += "/";
                }
                try {
                    addFile(newpath);
                } catch (MalformedURLException e) {
                    if (firstException == null) firstException = e;
                }
            }
        }
        if (firstException != null) throw firstException;
    }
    
    /**
     * Convenience wrapping around {@link #addClasspathFromFile(File)}
     * @param file_name
     */
    public void addClasspathFromFile(String file_name) {
        File file = new File(file_name);
        addClasspathFromFile(file);
    }
    
    /**
     * Convenience method to interpret a line of text from a file as the classpath
     * @param file
     */
    public void addClasspathFromFile(File file) {
        String classPath = null;
        try {
            BufferedReader rd = new BufferedReader(new FileReader(file));
            classPath = rd.readLine();
            rd.close();
            if (classPath != null) {
                addFiles(classPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Convenience wrapping around {@link #addJarsFromDirectory(File)}
     * @param libDir
     */
    public void addJarsFromDirectory(String libDir) {
        addJarsFromDirectory(new File(libDir));
    }
    
    public void addJarsFromDirectory(File directory) {
        // listFiles returns null when the path is not a readable directory. The order of the jars
        // it returns is not defined.
        File files[] = directory.listFiles(new FilenameFilter() {
            public boolean accept(File libDir, String name) {
                return name.toLowerCase().endsWith(".jar");
            }
        });
        if (files != null) {
            for (File f : files) {
                try {
                    addFile(f);
                } catch (MalformedURLException e) {
                }
            }
        }
    }

    /**
     * The order of additions sets lookup precedence, because URLClassLoader returns the first
     * match. classPath and classPathFile are relative to homeDir, libDir is relative to
     * homeDir/lib.
     */
    public void buildStandardClasspath(String homeDir, String classPath, String libPath, String classPathFile, String libDir) throws IOException {
        File base = new File(homeDir);
        // Add the required class path if any
        if (classPath != null) {
            addFile(new File(base,classPath));
        }

        // Add the environment variable if any
        classPath = System.getenv("EMS_CLASSPATH");
        if (classPath != null) {
            addFiles(classPath);
        }
        // Add the given path list
        if (libPath != null) {
            addFiles(libPath);
        }
        
        // Add the classpath read from the given file
        if (classPathFile != null) {
            addClasspathFromFile(new File(base,classPathFile));
        }

        // find jars in the lib directory
        base = new File(base,"lib");
        
        // Add required jars
        if (libDir != null) {
            addJarsFromDirectory(new File(base,libDir));
        }

        // Add jars from the lib directory
        addJarsFromDirectory(base);
    }
    
    @Override
    protected URLClassLoader getClassLoader() {
        // Double-checked creation. The volatile field makes the fully built loader visible to
        // other threads.
        if (classLoader == null) {
            synchronized(this) {
                if (classLoader == null) {
                    if (debug_loading) {
                        // The parent is the context class loader of whichever thread first asks
                        // for the loader.
                        SandboxClassLoader loader = new SandboxClassLoader(url_list.toArray(new URL[0]),Thread.currentThread().getContextClassLoader());
                        loader.setDebug(this.name);
                        classLoader = loader;
                    } else {
                        classLoader = new URLClassLoader(url_list.toArray(new URL[0]),Thread.currentThread().getContextClassLoader());
                    }
                    url_list = null;  // GC can take it
                    registerClassLoader();
                }
            }
        }
        return classLoader;
    }

    @Override
    protected ThreadPoolExecutor getExecutorService() {
        if (executorService == null) {
            synchronized(this) {
                if (executorService == null) {
                    // No backlog. Once all threads up to the pool size are busy, the executor's
                    // default policy rejects new tasks with RejectedExecutionException.
                    executorService = new ThreadPoolExecutor(1,getRecommendedPoolSize(),60L,TimeUnit.SECONDS,new SynchronousQueue<Runnable>(), new SandboxThreadFactory());
                }
            }
        }
        return executorService;
    }

    /**
     * @return acceptable pool size, the max limit for the number of threads in our thread pool
     */
    int getRecommendedPoolSize() {
        // An explicit property overrides the processor-based default. A non-numeric value throws
        // NumberFormatException.
        String v = Tibemsd.getProperty(Tibemsd.MAX_SANDBOX_THREADS);
        int processors;
        if (v != null) {
            processors = Integer.valueOf(v);
        } else {
            // Twice the processor count with a floor of 10: 4 processors give 10, 16 give 32.
            processors = Runtime.getRuntime().availableProcessors() * 2;
            if (processors < 10) {
                processors = 10;
            }
        }
        // Also applies to the property value, so "0" or "1" becomes 2.
        if (processors < 2) {
            processors = 2;
        }
        return processors;
    }

    
    // Delegations from facade
    
    /**
     * Get count of currently active threads
     */
    public int getActiveCount() {
        // Each of these statistics calls creates the executor if it does not exist yet.
        return getExecutorService().getActiveCount();
    }

    /**
     * Get number tasks that have been completed
     */
    public long getCompletedTaskCount() {
        return getExecutorService().getCompletedTaskCount();
    }

    /**
     * At the high water mark get the number of threads in the pool.
     */
    public int getLargestPoolSize() {
        return getExecutorService().getLargestPoolSize();
    }

    /**
     * The maximum number of threads in the pool
     */
    public int getMaximumPoolSize() {
        return getExecutorService().getMaximumPoolSize();
    }

    /**
     * Get current number of threads in the pool
     */
    public int getPoolSize() {
        return getExecutorService().getPoolSize();
    }

    /**
     * Return the total number of tasks either completed or scheduled.
     */
    public long getTaskCount() {
        return getExecutorService().getTaskCount();
    }

}
