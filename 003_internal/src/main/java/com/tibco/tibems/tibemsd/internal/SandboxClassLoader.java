/*
 * A URL class loader that prints one line to standard output for each class it is asked to load
 * and for each class it searches for in its own URLs. The prefix of each line comes from setDebug.
 */
package com.tibco.tibems.tibemsd.internal;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;

/**
 * Sandbox Class Loader
 * <p>
 * Prints every class it finds or loads to standard output.
 */

public class SandboxClassLoader extends URLClassLoader {
    /**
     * Stays null until setDebug is called, so lines then read "null loading ...".
     */
    private String name = null;

    public SandboxClassLoader(URL[] urls) {
        super(urls);
    }

    public SandboxClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public SandboxClassLoader(URL[] urls, ClassLoader parent,
            URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
    }
    
    public void setDebug(String debugName) {
        this.name = debugName + " loader";
    }
    
    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException {
        // A null name is not printed but is still passed to the superclass.
        if (className != null) {
            System.out.println(name + " finding "+ className);
        }
        return super.findClass(className);
    }
    
    @Override
    protected synchronized Class<?> loadClass(String className, boolean resolve)
            throws ClassNotFoundException {
        if (className != null) {
            System.out.println(name + " loading " + className);
        }
        return super.loadClass(className, resolve);
    }
}
