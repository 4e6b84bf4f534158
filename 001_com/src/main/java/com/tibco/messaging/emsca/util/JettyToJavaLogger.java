/*
 * Adapts Jetty's Logger interface onto one java.util.logging logger. The debug, info, warn and
 * ignore calls map to FINEST, INFO and WARNING and go through the private log method, which fills
 * {} placeholders with format, prefixes "[JETTY] " and attaches any throwable. getLogger returns
 * the same instance for every name, so all Jetty components share this logger and its level.
 */
package com.tibco.messaging.emsca.util;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.jetty.util.log.Logger;

public class JettyToJavaLogger implements Logger 
{
	/**
	 * Static, so every instance shares it; its level decides what isDebugEnabled reports.
	 */
	private static java.util.logging.Logger JETTYLOGGER = java.util.logging.Logger.getLogger(
			"com.tibco.messaging.emsca.jetty");

	@Override
	public void debug(String msg, Object... args) 
	{
		log(Level.FINEST, msg, null, args);
	}

	@Override
	public void debug(String msg, Throwable th) 
	{
		log(Level.FINEST, msg, th, (Object[])null);
	}

	@Override
	public void debug(Throwable th) 
	{
		// The throwable's localized message may be null; format then yields an empty string.
		log(Level.FINEST, th.getLocalizedMessage(), th, (Object[])null);
	}

	public void debug(String msg, long arg) 
	{
		log(Level.FINEST, msg, null, arg);
	}

	@Override
	public Logger getLogger(String name) 
	{
		// Every requested name gets this same instance, so names are not kept apart in the output.
		return this;
	}

	@Override
	public String getName() 
	{
		return this.toString();
	}

	@Override
	public void ignore(Throwable th) 
	{
		log(Level.FINEST, "Ignoring: ", th, (Object[])null);
	}

	@Override
	public void info(String msg, Object... args) 
	{
		log(Level.INFO, msg, null, args);
	}

	@Override
	public void info(String msg, Throwable th) 
	{
		log(Level.INFO, msg, th, (Object[])null);
	}

	@Override
	public void info(Throwable th) 
	{
		log(Level.INFO, th.getLocalizedMessage(), th);
	}

	@Override
	public boolean isDebugEnabled() 
	{
		return JETTYLOGGER.isLoggable(Level.FINEST);
	}


	/**
	 * Format a string formatted in the manner of slf4j or log4j.  For each entry
	 * in args that has an {}, substitute the entry. Any additional values are appended
	 * at the end.
	 * 
	 * @param msg
	 * @param args
	 * @return Formatted string
	 */
	public static String format(String msg, Object... args) 
	{

		// The log calls that have no arguments pass a null array, which is treated as empty.
		if (args == null) {
			args = new Object[0];
		}

		// If msg is null then just concatenate all the containing objects
		StringBuilder sb = new StringBuilder();
		// Example: format(null, "a", 3) gives "a 3".
		if( msg == null ) {
			for(Object arg : args) {
				if( sb.length() > 0) {
					sb.append( " " );
				} 
				sb.append( String.valueOf( arg ) );
			}
		} else {
			int last = 0;
			int cursor = 0;
			int argCursor = 0;

			while (cursor != -1) {
				// Each {} takes the next argument; once arguments run out, further {} markers are
				// dropped and only the text between them is kept.
				cursor = msg.indexOf("{}", last);
				if (cursor != -1) {
					sb.append(msg.substring(last, cursor));

					if (args.length > argCursor) {
						sb.append(String.valueOf(args[argCursor]));
						argCursor++;
					}

					// Skip the two marker characters so the next search starts after them.
					last = cursor + 2;
				}
			}

			if (msg.length() > last) {
				sb.append(msg.substring(last));
			}

			// Example: format("x {}", 1, 2) fills the marker to give "x 1", then appends the
			// unused 2 after a space, giving "x 1 2".
			for ( ; args.length > argCursor; argCursor++) {

				if( sb.length() > 0 ) {
					sb.append( " " );
				}
				sb.append( String.valueOf( args[argCursor] ) );
			}
		}

		return sb.toString();
	}

	/**
	 * Log a message into the JETTYLOGGER
	 * @param level
	 * @param msg
	 * @param thrown
	 * @param args
	 */
	private void log( Level level, String msg, Throwable thrown, Object... args) 
	{

		// Any failure while formatting or logging is caught and printed to standard error, so a
		// logging call never throws back into Jetty.
		try {
			msg = format(msg, args);
			LogRecord r = new LogRecord(level, "[JETTY] " + msg);
			r.setThrown( thrown );
			JETTYLOGGER.log(r);
		}
		catch(Throwable throwable) {
			throwable.printStackTrace();
			
		}
	}

	@Override
	public void setDebugEnabled(boolean enable) 
	{
		// Disabling sets FINE rather than turning logging off, so FINEST debug output stops while
		// INFO and WARNING still pass.
		Level level = enable?Level.FINEST:Level.FINE;
		JETTYLOGGER.setLevel(level);
	}

	@Override
	public String toString()
	{
		return "EMSCA Server Log";
	}

	@Override
	public void warn(String msg, Object... args) 
	{
		log(Level.WARNING, msg, null, args);

	}

	@Override
	public void warn(String msg, Throwable th) 
	{
		log(Level.WARNING, msg, th);
	}

	@Override
	public void warn(Throwable th) 
	{
		log(Level.WARNING, th.getLocalizedMessage(), th);
	}
}
