/*
 * Tests Tibemsd.init and the context classes that run code on pool threads or on the caller's
 * thread. init runs once for the class with build 8.6.0, NO_REDIRECT, MONITOR_EMS and a TEST_HOOK
 * naming Hook, so every test works against that initialised state. Hook reports back through a
 * static latch and a volatile field, because it runs on another thread. The tests check that
 * configuration properties win over system properties, that System.out is kept, that another build
 * is refused, that invoke runs work on named pool threads with timeouts and rethrown exceptions,
 * that in-line calls swap the context class loader, and the per-context MBean.
 */
package com.tibco.tibems.tibemsd.internal;

import static org.junit.Assert.*;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContextTest {
    /**
     * Counted down once when Hook runs; testHookRunsCallable waits on it, because the hook may run
     * after init has returned.
     */
    static final CountDownLatch hookRan = new CountDownLatch(1);
    static volatile String hookThread;
    static PrintStream outBefore;

    /** Run by the ems.test.callable hook. */
    public static class Hook implements Callable<Void> {
        public Void call() {
            hookThread = Thread.currentThread().getName();
            hookRan.countDown();
            return null;
        }
    }

    @BeforeClass
    public static void init() throws Exception {
        outBefore = System.out;
        // "ems.t.both" is also set to "config" in the properties given to init, so the first test
        // can see which source wins; "ems.t.sys" is only a system property.
        System.setProperty("ems.t.both", "system");
        System.setProperty("ems.t.sys", "system");
        Properties p = new Properties();
        p.setProperty(Tibemsd.BUILD, "8.6.0");
        p.setProperty(Tibemsd.NO_REDIRECT, "1");
        p.setProperty(Tibemsd.MONITOR_EMS, "1");
        p.setProperty(Tibemsd.TEST_HOOK, Hook.class.getName());
        p.setProperty("ems.t.both", "config");
        Tibemsd.init(p);
    }

    @Test
    public void initMergesOverSystemPropertiesAndKeepsOut() throws Exception {
        assertEquals("config", Tibemsd.getProperty("ems.t.both"));
        assertEquals("system", Tibemsd.getProperty("ems.t.sys"));
        assertSame(outBefore, System.out);
        // TR_INFO output goes straight to System.out, although tracing of TR_INFO is off.
        assertSame(System.out, Tibemsd.logStream(LogOutputStream.TraceItem.TR_INFO));
        assertFalse(Tibemsd.isTracing(LogOutputStream.TraceItem.TR_INFO));
    }

    @Test
    public void initRefusesOtherVersion() throws Exception {
        // A build other than 8.6.0 must make init throw with "version" in the message; the finally
        // block sets BUILD back in case the refused call changed it, so the other tests still see
        // 8.6.0.
        Properties p = new Properties();
        p.setProperty(Tibemsd.BUILD, "8.5.1");
        try {
            Tibemsd.init(p);
            fail("version accepted");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("version"));
        } finally {
            Tibemsd.setProperty(Tibemsd.BUILD, "8.6.0");
        }
    }

    @Test
    public void testHookRunsCallable() throws Exception {
        // The hook must have run within 10 seconds on the thread named "Test Runner", and the
        // TEST_HOOK property must be gone afterwards.
        assertTrue(hookRan.await(10, TimeUnit.SECONDS));
        assertEquals("Test Runner", hookThread);
        assertNull(Tibemsd.getProperty(Tibemsd.TEST_HOOK));
    }

    @Test
    public void invokeRunsOnPoolThread() throws Exception {
        // invoke waits up to 5000 ms for the pool thread; its name is the context name, a colon
        // and a count, so the first worker of "pool" is "pool: 1", and inside the call
        // currentContext() returns ctx.
        final SandboxContext ctx = new SandboxContext("pool");
        final String[] seen = new String[2];
        ctx.invoke(new Callable<Void>() {
            public Void call() {
                seen[0] = Thread.currentThread().getName();
                seen[1] = Context.currentContext() == ctx ? "ctx" : "none";
                return null;
            }
        }, 5000);
        assertEquals("pool: 1", seen[0]);
        assertEquals("ctx", seen[1]);
        ctx.shutdown();
    }

    /**
     * call() blocks until release is counted down; timeout() is the TimeoutHandler callback and
     * only records that it ran.
     */
    static class Slow implements Callable<Void>, TimeoutHandler {
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch timedOut = new CountDownLatch(1);
        public Void call() throws Exception {
            release.await();
            return null;
        }
        public void timeout() {
            timedOut.countDown();
        }
    }

    @Test
    public void lateCallGetsTimeoutHandler() throws Exception {
        SandboxContext ctx = new SandboxContext("slow");
        Slow slow = new Slow();
        try {
            ctx.invoke(slow, 100);
            fail("no timeout");
        } catch (TimeoutException expected) {
        }
        // When invoke gives up after 100 ms the handler has not run yet; it runs only once the
        // blocked call is released and finishes late.
        assertEquals(1, slow.timedOut.getCount());
        slow.release.countDown();
        assertTrue(slow.timedOut.await(5, TimeUnit.SECONDS));
        ctx.shutdown();
    }

    @Test
    public void invokeRethrowsCallableException() throws Exception {
        RootContext ctx = new RootContext("root");
        try {
            ctx.invoke(new Callable<Void>() {
                public Void call() throws Exception {
                    throw new IllegalStateException("boom");
                }
            }, 5000);
            fail("no exception");
        } catch (IllegalStateException e) {
            assertEquals("boom", e.getMessage());
            // The callable's IllegalStateException reaches the caller as itself, with its message,
            // and testExceptionType reports it as matching its superclass RuntimeException.
            assertTrue(ctx.testExceptionType("java.lang.RuntimeException", e));
        }
        ctx.shutdown();
    }

    @Test
    public void invokeInLineSwapsClassLoader() throws Exception {
        final SandboxContext ctx = new SandboxContext("inline");
        final Thread caller = Thread.currentThread();
        ClassLoader before = caller.getContextClassLoader();
        final boolean[] ok = new boolean[1];
        // invokeInLine runs the callable on the caller's own thread, with ctx's class loader as
        // the context class loader during the call and the previous one restored afterwards.
        ctx.invokeInLine(new Callable<Void>() {
            public Void call() {
                ok[0] = Thread.currentThread() == caller
                        && caller.getContextClassLoader() == ctx.getClassLoader();
                return null;
            }
        });
        assertTrue(ok[0]);
        assertSame(before, caller.getContextClassLoader());
    }

    public static class Target {
        public volatile String thread;
        public void work() {
            thread = Thread.currentThread().getName();
        }
    }

    @Test
    public void findAndInvokeMethod() throws Exception {
        UnlimitedSandboxContext ctx = new UnlimitedSandboxContext("lazy");
        Target t = new Target();
        // invokeMethod runs the looked-up method on the context's first pool thread, "lazy: 1";
        // invokeMethodInLine then runs it on the test thread.
        ctx.invokeMethod(t, ctx.findMethod(Target.class, "work"), 5000);
        assertEquals("lazy: 1", t.thread);
        ctx.invokeMethodInLine(t, ctx.findMethod(Target.class, "work"));
        assertEquals(Thread.currentThread().getName(), t.thread);
        ctx.shutdown();
    }

    @Test
    public void monitorCountsInvocations() throws Exception {
        SandboxContext ctx = new SandboxContext("monitored");
        // The MBean is named after the context, so a context "monitored" appears as
        // type=Context,name=monitored.
        ObjectName name = new ObjectName("com.tibco.tibems.tibemsd.internal:type=Context,name=monitored");
        Target t = new Target();
        ctx.invokeMethod(t, ctx.findMethod(Target.class, "work"), 5000);
        ctx.invokeMethodInLine(t, ctx.findMethod(Target.class, "work"));
        // One pooled call and one in-line call give an InvocationCount of 2 as a Long; shutdown()
        // must unregister the MBean.
        assertEquals(2L, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "InvocationCount"));
        ctx.shutdown();
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
    }
}
