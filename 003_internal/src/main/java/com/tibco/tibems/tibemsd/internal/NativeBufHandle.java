/*
 * Wraps a native buffer identified by a nonzero id. It exposes the buffer through streams over a
 * ByteBuffer that is fetched from native code on first use. Stream operations and release
 * synchronize on the handle. release invalidates the handle and clears its fields, then frees the
 * native buffer, and later stream calls throw InvalidBufferException. Each stream keeps its own
 * cursor from zero. Creations and releases are counted once startJMX has registered
 * NativeBufHandleStats.
 */
package com.tibco.tibems.tibemsd.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class NativeBufHandle implements BufHandle {
	private native long jni_newBackingBuf(long size);
	private native ByteBuffer jni_fetchBackingBuf(long bufId);
	private native boolean jni_release(long bufId);
	
	/**
	 * Set only after stats is assigned, and the counting sites check both.
	 */
	static volatile boolean mBeanEnabled = false;
	static NativeBufHandleStats stats = null;
	
	
	long buf_id = 0L;
	ByteBuffer backingBuf = null;
	long buf_size = 0L;
	volatile boolean	valid = false;
	
	/**
	 * Adopts an existing id without allocating, and is counted as nativeCreated rather than
	 * javaCreated.
	 */
	private NativeBufHandle(long _buffer_id, long _buffer_size) {
		if (mBeanEnabled && stats != null) {
			stats.nativeCreated.incrementAndGet();
			stats.tallySize(_buffer_size);
		}
		buf_id = _buffer_id;
		buf_size = _buffer_size;
		valid = true;
	}
	public NativeBufHandle(long _buffer_size) {
		if (mBeanEnabled && stats != null) {
			stats.javaCreated.incrementAndGet();
			stats.tallySize(_buffer_size);
		}
		buf_id = jni_newBackingBuf(_buffer_size);
		// A zero id means allocation failed. The throw happens before valid is set.
		if (buf_id == 0L) throw new OutOfMemoryError();
		buf_size = _buffer_size;
		valid = true;
	}
	@Override
	public boolean isValid() {
		return valid;
	}
	@Override
	public boolean equals(Object other) {
		return (other != null && other instanceof NativeBufHandle
				&& ((NativeBufHandle)other).buf_id == buf_id);
	}
	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the id.
		return (int)(buf_id);
	}
	
	@Override
	public long getSize() {
		return buf_size;
	}
	@Override
	public void release()  {
		// valid is volatile, so an unlocked check skips already-released handles. The second check
		// under the lock admits only one releaser.
		if (valid) {
			// checked again under the lock so the native buffer is released only once
			synchronized(this) {
				if (valid) {
					if (mBeanEnabled && stats != null) stats.totalRelease.incrementAndGet();
					valid = false;
					// The id is copied so the fields can be cleared before the native buffer is
					// freed.
					long alt_id = buf_id;
					buf_id = 0L;
					buf_size = 0L;
					backingBuf = null;
					jni_release(alt_id);
				}
			}
		}
	}

	/**
	 * Counted as finalizeRelease only if the handle was never released explicitly.
	 */
	protected void finalize() {
		if (mBeanEnabled && valid && stats != null) {
			stats.finalizeRelease.incrementAndGet();
		}
		release();
	}
	
	public InputStream getInputStream() throws InvalidBufferException {
		synchronized(this) {
			if (!valid)	throw new InvalidBufferException(); 	
			
			// Fetched once per handle and shared by all of its streams.
			if (backingBuf == null) backingBuf = jni_fetchBackingBuf(buf_id);
		
			return new BufInputStream();
		}
	}
	
	public OutputStream getOutputStream() throws InvalidBufferException {
		synchronized(this) {
			if (!valid)	throw new InvalidBufferException(); 	
			
			if (backingBuf == null) backingBuf = jni_fetchBackingBuf(buf_id);

			return new BufOutputStream();
		}
	}
	
	private class BufOutputStream extends OutputStream {
		int cursor = 0;
		
		public void close() throws IOException {
			if (!valid) throw new InvalidBufferException();
		}
		public void write(byte[] buffer, int offset, int bytes) throws IOException {
			synchronized(NativeBufHandle.this){
				if (!valid) throw new InvalidBufferException(); 	
				// Example: with buf_size 100 and cursor 96, writing 8 bytes gives 104 > 100, which
				// throws before anything is written.
				if (cursor + bytes > buf_size || offset + bytes > buffer.length) 
					throw new IOException("Write past end of buffer");
				// The shared ByteBuffer may have been moved by another stream, so its position is
				// set from this stream's cursor each time.
				backingBuf.position(cursor);
				backingBuf.put(buffer, offset, bytes);
				cursor += bytes;
			} 
		}
		public void write(byte[] buffer) throws IOException {
			write(buffer, 0, buffer.length);
		}
		public void write(int byte_of_int) throws IOException {
			byte[] oneByteBuf = new byte[1];
			oneByteBuf[0] = (byte)byte_of_int;
			write(oneByteBuf,0,1);
		}
		
	}
	private class BufInputStream extends InputStream {
		int cursor = 0;
		
		/**
		 * Reads the size and valid without the handle lock.
		 */
		public int available() throws IOException {
			long remaining = buf_size - cursor;
			if (!valid)	{
				throw new InvalidBufferException(); 	
			}
			// Remaining bytes can exceed int range, so the result is clamped.
			if (remaining > Integer.MAX_VALUE) return Integer.MAX_VALUE;
			else return (int)remaining;
		}
		public void close() throws IOException {
			if (!valid)	throw new InvalidBufferException(); 	
		}
		public int read() throws IOException {
			byte[] oneByteBuf = new byte[1];
			if (read(oneByteBuf,0,1) < 1) return -1;
			else return oneByteBuf[0] & 0xFF;
		}
		public int read(byte[] buffer) throws IOException {
			return read(buffer, 0, buffer.length);
		}
		
		public int read(byte[] buffer, int offset, int bytes) throws IOException {
			synchronized(NativeBufHandle.this) {
				if (!valid) throw new InvalidBufferException(); 	
				// Example: buf_size 100, cursor 96 and a request for 10 bytes read 4. At the end
				// the count becomes 0, which returns -1, as does a request for 0 bytes.
				if (cursor+bytes > buf_size) bytes = (int) (buf_size-cursor);
				if (offset+bytes > buffer.length) bytes = buffer.length - offset;
				if (bytes == 0) return -1;
				backingBuf.position(cursor);
				backingBuf.get(buffer, offset, bytes);
				cursor += bytes;
				return bytes;
			}
		}
	    public long skip(long bytes) throws IOException {
	    	long actual = bytes;
	    	// Clamped to the end of the buffer, so the cursor never passes buf_size. The count is
	    	// adjusted before valid is checked.
	    	if (cursor + actual > buf_size) actual = buf_size - cursor;
			if (!valid)	throw new InvalidBufferException(); 	
	    	cursor += actual;
	    	return actual;
	    }
	}
	
	
	/**
	 * Registration happens only when the ems.monitor property is set. mBeanEnabled becomes true
	 * only if registration succeeds.
	 */
	public static void startJMX() {
		if (Tibemsd.getProperty("ems.monitor") != null) {
			try {
				MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
				ObjectName beanName = new ObjectName("com.tibco.tibems.tibemsd.internal:type=NativeBufHandle");
				stats = new NativeBufHandleStats();
				platformMBeanServer.registerMBean(stats, beanName); 
				mBeanEnabled = true;
			} catch (JMException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
     	}
	}

}
