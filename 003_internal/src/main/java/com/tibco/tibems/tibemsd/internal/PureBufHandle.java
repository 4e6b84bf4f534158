/*
 * Keeps the buffer as a plain Java byte array of fixed size. Each output stream writes into the
 * array in sequence from index 0, and each input stream reads the whole array. After release the
 * array is dropped, isValid returns false and both stream getters throw InvalidBufferException.
 */
package com.tibco.tibems.tibemsd.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PureBufHandle implements BufHandle {
    byte [] buf;

    public class PureBufOutputStream extends OutputStream {
        /**
         * Each stream keeps its own cursor, so a second output stream overwrites from the start.
         */
        int cursor = 0;

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writing past the array end raises IndexOutOfBoundsException and leaves the cursor
            // unchanged.
            System.arraycopy(b,off,buf,cursor,len);
            cursor += len;
        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b,0,b.length);
        }
        
        @Override
        public void write(int b) throws IOException {
            buf[cursor++] = (byte) b;
        }
    }
    
    public PureBufHandle(int size) {
        buf =  new byte[size];
    }

    @Override
    public InputStream getInputStream() throws InvalidBufferException {
        if (buf == null) {
            throw new InvalidBufferException();
        }
        // Reads all buf.length bytes, including any never written, which remain zero.
        return new ByteArrayInputStream(buf);
    }

    @Override
    public OutputStream getOutputStream() throws InvalidBufferException {
        if (buf == null) {
            throw new InvalidBufferException();
        }
        return new PureBufOutputStream();
    }

    @Override
    public long getSize() {
        return buf.length;
    }

    @Override
    public boolean isValid() {
        return buf != null;
    }

    @Override
    public void release() {
        buf = null;
    }

}
