package com.tibco.messaging.emsca.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /** The exception with its stack trace, as printed. */
    public static String toString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
