/*
 * Sets up process-wide state once at startup: configuration properties layered over Java system
 * properties, redirection of standard output and error into trace streams, and the logging level.
 * init also runs optional debug steps, checks that the configured build matches the compiled
 * version, may start a test thread, and then starts JMX and the contexts. Other classes read
 * settings through the static getters and obtain per-item trace streams through logStream.
 */
package com.tibco.tibems.tibemsd.internal;

import java.io.PrintStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.tibco.tibems.tibemsd.internal.LogOutputStream.TraceItem;

/**
 * Globally scoped initialization
 * <p>
 * All members and methods are static.
 *
 */

public class Tibemsd {
    /**
     * Read by SandboxContext, where a value overrides the default of twice the processor count (at
     * least 10), with a floor of 2.
     */
    public static final String      MAX_SANDBOX_THREADS     = "ems.sandbox.max_threads";

    // The only required value
    public static final String      BUILD                       = "ems.com.tibco.tibems.tibemsd.internal.version";
    
    // Control flags
    public static final String      NO_REDIRECT             = "ems.debug.no_redirect";
    public static final String      DELAY_START             = "ems.debug.delay";
    public static final String      DUMP_PROPERTIES         = "ems.debug.properties";
    /**
     * When set, SandboxContext prints each URL as it is added to a classpath.
     */
    public static final String      DUMP_CLASSPATH          = "ems.debug.classpath";
    public static final String      DEBUG_CLASSLOADER       = "ems.debug.class_loader";

    // Development test driver hooks
    public static final String      TEST_HOOK               = "ems.test.callable";
    /**
     * A path-separator list added to the test context before the hook class is loaded.
     */
    public static final String      TEST_CLASSPATH          = "ems.test.classpath";
    public static final String      MONITOR_EMS             = "ems.monitor";
    
    public static final String      RETAIN_MESSAGES         = "ems.dbstore.msg.retainAfterDelete";

    
    /**
     * Read by UnlimitedSandboxContext: a negative backlog gives an unbounded queue, zero a direct
     * handoff, positive a bounded queue; threads default to 2 with a minimum of 1.
     */
    public static final String LAZY_BACKLOG         = "ems.dbstore.lazy.backlog";
    public static final String LAZY_THREADS         = "ems.dbstore.lazy.threads";
    public static final String DEBUG_CONNECTIONS    = "ems.dbstore.debug.connections";

    
    // System properties serve as defaults
    private static   Properties  global_properties  = new Properties(System.getProperties());
    
    /**
     * Stays null unless redirection is on, and then logStream returns System.out.
     */
    private static Map<TraceItem,PrintStream> logStreams = null;
    
    /**
     * Sets up the environment prior to other operations.
     * 
     * @param emsConfig
     * @throws Exception
     */
    public static void init(Properties emsConfig) throws Exception {


        if (emsConfig != null) {
            // Entries copied in take precedence; keys not found fall back to system properties at
            // lookup time.
            global_properties.putAll(emsConfig);
        }
        
        if (global_properties.getProperty(NO_REDIRECT) == null) {
            logStreams = new EnumMap<TraceItem,PrintStream>(TraceItem.class);
            
            // Convert JVM System.in, System.out and System.err to something better.
    
            System.setIn(null);
            // logStreams must be created first, otherwise logStream would hand back the old
            // System.out.
            System.setOut(logStream(TraceItem.TR_JVM));
            System.setErr(logStream(TraceItem.TR_JVMERR));
            
            // Lowers root logging to WARNING only when no logging configuration has been supplied.
            if (System.getProperty("java.util.logging.config.class") == null &&
                System.getProperty("java.util.logging.config.file") == null) {
                Logger.getLogger("").setLevel(Level.WARNING);
            }
        }
        
        // Optional startup delay in milliseconds
        if (global_properties.getProperty(DELAY_START) != null) {
            try {
                // A value that is not a number throws NumberFormatException, which leaves init.
                Thread.sleep(Long.valueOf(global_properties.getProperty(DELAY_START)).longValue());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    
        // Dump environment and properties if requested
        if (global_properties.getProperty(DUMP_PROPERTIES) != null) {
            Properties envProperties = new Properties();
            envProperties.putAll(System.getenv());
            // With redirection on, these dumps go to the TR_JVM stream.
            envProperties.store(System.out, "Environment");
            global_properties.store(System.out,"EMS properties");
            System.getProperties().store(System.out, "Java System Properties");
        } else {
            logStream(TraceItem.TR_INFO).println("Java Version " + global_properties.getProperty("java.version"));
        }
    
        // A missing BUILD property also fails, since equals(null) is false.
        if (!Version.version.equals(global_properties.getProperty(BUILD))) {
            throw new Exception("Server version does not match Java Framework version.");
        }
        
        if (global_properties.getProperty(TEST_HOOK) != null) {
            // The runner works alongside the rest of init, which does not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SandboxContext context = new SandboxContext("Test Context");
                        if (global_properties.getProperty(TEST_CLASSPATH) != null) {
                            context.addFiles(global_properties.getProperty(TEST_CLASSPATH));
                        }
                        Callable<?> invokable = context.loadCallable(global_properties.getProperty(TEST_HOOK)).newInstance();
                        global_properties.remove(TEST_HOOK);
                        context.invokeInLine(invokable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "Test Runner").start();
        }
        // Runs only after the version check, so a mismatch stops startup before either is started.
        NativeBufHandle.startJMX();
        Context.start();
    }
    
    public static String getProperty(String key,String defaultValue) {
        // The default applies only when the key is absent from both the configuration and the
        // system properties.
        return global_properties.getProperty(key, defaultValue);
    }
    
    public static String getProperty(String key) {
        return global_properties.getProperty(key);
    }
    
    public static Properties getProperties() {
        // Returns the live object, so changes made through it are seen by every later getProperty.
        return global_properties;
    }

    /**
     * @param key
     * @param value
     * @return the previous value
     */
    public static Object setProperty(String key,String value) {
        // Returns null when the key had no previous value.
        return global_properties.setProperty(key, value);
    }

    /**
     * Tracing interface
     * @param item
     */
    public static boolean isTracing(TraceItem item) {
        return LogOutputStream.isTracing(item);
    }
    
    /**
     * Tracing Interface
     * @param item
     * @return the stream for the trace item
     */
    public static PrintStream logStream(TraceItem item) {
        if (logStreams == null) {
            return System.out;
        }
        PrintStream stream = logStreams.get(item);
        // The check is repeated under the lock so two threads cannot each create a stream for the
        // same item.
        if (stream == null) {
            synchronized(logStreams) {
                stream = logStreams.get(item);
                if (stream == null) {
                    stream = new PrintStream(new LogOutputStream(item));
                    logStreams.put(item, stream);
                }
            }
        }
        return stream;
    }
}
