/*
 * Formats a log record as one line: the time to the second in the JVM's default time zone, the
 * level name, and the message with its parameters filled in. The platform line separator follows,
 * and when the record carries a throwable, that throwable comes after it as text.
 */
package com.tibco.messaging.emsca.internal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level and message, then the exception if any.
 */
public class BriefFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getMillis())));
        sb.append(' ').append(record.getLevel().getName()).append(": ").append(formatMessage(record));
        sb.append(System.lineSeparator());
        if (record.getThrown() != null) {
            sb.append(com.tibco.messaging.emsca.util.ExceptionUtil.toString(record.getThrown()));
        }
        return sb.toString();
    }
}
