package com.tibco.tibems.tibemsd.internal;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tibco.tibems.tibemsd.internal.LogOutputStream.TraceItem;

/** Project code through the daemon's native stand-in (libtibemsd). */
public class NativeStandInTest {
    static final File LOG = new File(System.getenv("EMS_LOG_FILE"));

    @BeforeClass
    public static void load() {
        System.loadLibrary("tibemsd");
        LOG.delete();
    }

    @Test
    public void nativeBufferWrittenReadAndReleasedOnce() throws Exception {
        NativeBufHandle.startJMX();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName stats = new ObjectName("com.tibco.tibems.tibemsd.internal:type=NativeBufHandle");
        long released = (Long) mbs.getAttribute(stats, "TotalReleased");

        NativeBufHandle h = new NativeBufHandle(5);
        OutputStream out = h.getOutputStream();
        out.write(new byte[] {1, 2, 3});
        out.write(4);
        out.write(5);
        try {
            out.write(6);
            fail("wrote past the end");
        } catch (java.io.IOException expected) {
        }
        InputStream in = h.getInputStream();
        byte[] back = new byte[8];
        assertEquals(5, in.read(back));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Arrays.copyOf(back, 5));
        assertEquals(-1, in.read());

        h.release();
        h.release();
        assertFalse(h.isValid());
        assertEquals(released + 1, mbs.getAttribute(stats, "TotalReleased"));
        try {
            h.getInputStream();
            fail("read a released buffer");
        } catch (InvalidBufferException expected) {
        }
    }

    @Test
    public void logLinesAndTraceMask() throws Exception {
        LogOutputStream info = new LogOutputStream(TraceItem.TR_INFO);
        assertTrue(Tibemsd.isTracing(TraceItem.TR_INFO));
        assertFalse(Tibemsd.isTracing(TraceItem.TR_WARN));

        char[] longLine = new char[1500];
        Arrays.fill(longLine, 'x');
        info.write(("first\nsecond\n" + new String(longLine) + "\n").getBytes("UTF-8"));
        new LogOutputStream(TraceItem.TR_WARN).write("not traced\n".getBytes("UTF-8"));
        info.write("last".getBytes("UTF-8"));
        info.flush();

        List<String> lines = Files.readAllLines(LOG.toPath());
        assertEquals(5, lines.size());
        assertEquals("first", lines.get(0));
        assertEquals("second", lines.get(1));
        assertEquals(1023, lines.get(2).length());
        assertEquals(477, lines.get(3).length());
        assertEquals("last", lines.get(4));
    }
}
