/*
 * Hibernate UserType that stores a BufHandle in a single BLOB column. On read, nullSafeGet sizes a
 * new buffer from the blob length and copies the blob's stream into it in 8192-byte blocks. On
 * write, nullSafeSet streams the buffer's contents into the statement parameter, or binds SQL NULL
 * for a null value. deepCopy and replace return the value they are given, and assemble and
 * disassemble return null.
 */
package com.tibco.tibems.tibemsd.internal.db;

import com.tibco.tibems.tibemsd.internal.BufHandle;
import com.tibco.tibems.tibemsd.internal.InvalidBufferException;
import com.tibco.tibems.tibemsd.internal.NativeBufHandle;
import com.tibco.tibems.tibemsd.internal.PureBufHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

@SuppressWarnings("unchecked")
public class BufHandleType implements UserType {

    private static final int BLOCK_READ_SIZE = 8192;
    private static final int JDBC_COLUMN_TYPE = java.sql.Types.BLOB;
    /**
     * This is true when the PURE_JAVA system property is set to any value. It is read once at
     * class load and, for every read, chooses PureBufHandle over NativeBufHandle.
     */
    private static boolean pure_java =
        System.getProperty("com.tibco.tibems.tibemsd.internal.db.PURE_JAVA") != null;

    public BufHandleType() {
    }

    public Object assemble(Serializable cached, Object owner)
        throws HibernateException {
        return null;
    }

    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    public Serializable disassemble(Object value) throws HibernateException {
        return null;
    }

    /**
     * Two nulls are equal and a single null is not; any other pair is compared with the
     * BufHandle's own equals.
     */
    public boolean equals(Object x, Object y) throws HibernateException {
        if ((x == null) && (y == null)) {
            return true;
        }
        if ((x == null) || (y == null)) {
            return false;
        }
        return x.equals(y);
    }

    /**
     * Unlike equals, this method has no null check, so x must not be null.
     */
    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    /**
     * Reporting the type as immutable matches deepCopy and replace, which both return the value
     * itself.
     */
    public boolean isMutable() {
        return false;
    }

    public Object nullSafeGet(ResultSet results, String[] cols, Object owner)
        throws HibernateException, SQLException {
        BufHandle handle;
        Object    ret_val;

        /*
         * Create new BufHandle of sufficient capacity
         * for data from result.
         */
        Blob blob = results.getBlob(cols[0]);
        // wasNull is checked right after getBlob so that a SQL NULL column yields a null result
        // instead of an empty buffer.
        if (results.wasNull()) {
            return null;
        }
        if (pure_java) {
            // The pure-Java buffer takes an int size, so the long blob length is narrowed; the
            // native buffer takes the long length as it is.
            handle = new PureBufHandle((int) blob.length());
        } else {
            handle = new NativeBufHandle(blob.length());
        }

        /*
        * Copy data from result into newly-created
        * BufHandle.
        */
        InputStream is = null;
        OutputStream os = null;
        try {
            is = blob.getBinaryStream();
            os = handle.getOutputStream();
            byte[] ba = new byte[BLOCK_READ_SIZE];
            int n;
            // The loop ends when read returns -1 at end of stream, and also on a zero-length read.
            // For example, a 20000-byte blob is copied in chunks of 8192, 8192 and 3616 bytes.
            while ((n = is.read(ba)) > 0)
            os.write(ba, 0, n);

            ret_val = handle;
        } catch (InvalidBufferException e1) {
            throw new HibernateException(e1);
        } catch (IOException e2) {
            throw new HibernateException(e2);
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close. Errors from close are discarded.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
        }

        return ret_val;
    }

    public void nullSafeSet(PreparedStatement statement, Object value, int index)
        throws HibernateException, SQLException {
        if (value == null) {
            // A null value is bound as SQL NULL with the BLOB type code.
            statement.setNull(index, JDBC_COLUMN_TYPE);
        } else {
            try {
                BufHandle _value = (BufHandle) value;
                // The buffer size is cast to int because this setBinaryStream overload takes an
                // int length.
                statement.setBinaryStream(index, _value.getInputStream(), (int) _value.getSize());
                
            } catch (InvalidBufferException e) {
                throw new HibernateException(e);
            }
        }
    }

    public Object replace(Object original, Object target, Object owner)
        throws HibernateException {
        return original;
    }

    public Class<BufHandle> returnedClass() {
        return BufHandle.class;
    }

    public int[] sqlTypes() {
        // The single BLOB column here matches cols[0] in nullSafeGet and the one index bound in
        // nullSafeSet.
        return new int[] { JDBC_COLUMN_TYPE };
    }

}
