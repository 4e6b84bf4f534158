/*
 * Collects bytes into lines and passes each line to the native do_log, tagged with this stream's
 * TraceItem flag bit. do_log returns a flag mask, which is kept in the static trace_flags and
 * tested by isTracing. Constructors fetch the mask with do_log(0L, null) before any output is
 * written. A line is passed on at a newline or after 1023 bytes, followed by a zero byte.
 */
package com.tibco.tibems.tibemsd.internal;

import java.io.OutputStream;

public class LogOutputStream  extends OutputStream {
	
	/**
	 * buff_size is a compile-time constant, so it can be used here before its declaration.
	 */
	private byte[] buff = new byte[buff_size];
	private int position = 0;
	private TraceItem traceItem = TraceItem.TR_JVM;

	private static final int buff_size = 1024;
	/**
	 * One slot less than the buffer leaves room for the zero byte that flush stores at
	 * buff[position].
	 */
	private static final int max_chars = buff_size - 1;
	
	private synchronized native long do_log(long flag, byte[] buff);
	
	
	/**
	 * Each constant holds a distinct single bit. The bits from TR_JVMERR up lie above 32 bits and
	 * need long.
	 */
	public static enum TraceItem {
		TR_INFO(0x00000010L),
		TR_WARN(0x00000020L),
		TR_ACL(0x00000040L),
		TR_LIMITS(0x00000080L),
		
		TR_SSL(0x00000100L),
		TR_SSL_DEBUG(0x00000200L),
		TR_ROUTE(0x00000400L),
		TR_ROUTE_DEBUG(0x000000800L),
		
		TR_ADMIN(0x00001000L),
		TR_CONFIG(0x00002000L),
		TR_RV_ADV(0x00004000L),
		TR_CONNECT(0x00008000L),
		
		TR_CONNECT_ERROR(0x00010000L),
		TR_PRODCONS(0x00020000L),
		TR_DEST(0x00040000L),
		TR_TX(0x00080000L),
		
	 // unused(0x00100000L)

		TR_MEMORY(0x00200000L),
		TR_MEMORY_DEBUG(0x00400000L),
		// unused(0x00800000),

		TR_LDAP_DEBUG(0x01000000L),
		TR_AUTH(0x02000000L),
		TR_MSG(0x04000000L),
		TR_FLOW(0x08000000L),

		TR_JVM(0x10000000L),
		TR_JAAS(0x20000000L),
		TR_MULTICAST(0x40000000L),
		TR_DBSTORE(0x80000000L),

		TR_JVMERR(0x100000000L),
		TR_MSTORE(0x200000000L),
		TR_LOADER(0x400000000L),
		TR_CONFIG_DETAIL(0x800000000L),

		TR_FTL(0x1000000000L),
		TR_JNDI(0x2000000000L),
		;
		
		private final long flagBit;
		TraceItem(long flagBit) {
			this.flagBit = flagBit;
		}
	}
	/**
	 * Static, so it is shared by all instances and refreshed by every flush that sends data.
	 */
	private static long trace_flags;

	// Construct with the default trace item TR_JVM.
	public LogOutputStream() {
		setTraceItem(TraceItem.TR_JVM);
		trace_flags = do_log(0L,null);
			
	}
	
	public LogOutputStream(TraceItem itemTraced) {
		setTraceItem(itemTraced);
		trace_flags = do_log(0L,null);
	}
	
	/**
	 * Only the low 8 bits of b are kept.
	 */
	public void write(int b) { 
		byte[] oneByteBuff = new byte[1];
		oneByteBuff[0] = (byte) b;
		
		write(oneByteBuff, 0, oneByteBuff.length);
	}
	
	public void flush() {
		synchronized(this) {
			// Nothing is sent when the buffer is empty, so consecutive newlines produce no blank
			// lines.
			if (position > 0) { 
				buff[position] = 0; // null terminate.
				trace_flags = do_log(traceItem.flagBit, buff);
				position = 0;
			}
		}
	}
	public void write(byte[] _b, int _off, int _len) {

		synchronized(this) {
			for (int i = _len; i > 0; i-- ) {
				// Checked before storing. After 1023 bytes, position is 1023, so the next byte
				// forces a flush first.
				if (position >= max_chars) flush();
				// The newline ends the line and is not stored.
				if (_b[_off] == '\n') {
					flush();
				} else {
					buff[position++] = _b[_off];
				}
				_off++;
			}
		}
	}

	public void write(byte[] _b) {
		write(_b,0,_b.length);
	}

	public TraceItem getTraceItem() {
		return traceItem;
	}

	public void setTraceItem(TraceItem traceItem) {
		this.traceItem = traceItem;
	}

	/**
	 * Until a LogOutputStream is constructed, trace_flags is 0 and every item reports false.
	 */
	public static boolean isTracing(TraceItem bit) {
		return (bit.flagBit & trace_flags) != 0;
	}
	
}
