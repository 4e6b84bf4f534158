package com.tibco.tibems.tibemsd.internal.db;

import com.tibco.tibems.tibemsd.internal.BufHandle;
import com.tibco.tibems.tibemsd.internal.InvalidBufferException;
import com.tibco.tibems.tibemsd.internal.NativeBufHandle;
import com.tibco.tibems.tibemsd.internal.PureBufHandle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.cfg.Configuration;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * Maps a BufHandle to two columns - 'small' and 'large'.
 * 
 * Values no larger than the configured small length are written inline
 * to the 'small' column; larger values are written to the 'large' column.
 * On read the 'small' column is used when it is not null, otherwise the
 * 'large' column.
 * 
 * The columns can be specified in a mapping file as:
 * 
 * &lt;column name="SMALL_&lt;n&gt;" length="x", not-null="y"/&gt;
 * 
 * &lt;column name="LARGE_&lt;n&gt;" length="x", not-null="y"/&gt;
 * 
 * &lt;type name="BufHandleTwoColumnType"&gt;
 *   &lt;param name="small_len"&gt;n&lt;/param&gt;
 *   &lt;param name="small_type"&gt;n&lt;/param&gt;
 *   &lt;param name="large_len"&gt;n&lt;/param&gt;
 *   &lt;param name="large_type"&gt;n&lt;/param&gt;
 * &lt;/type&gt;
 * 
 * For a column suffix &lt;n&gt; the 'small' column is named SMALL_&lt;n&gt;
 * and the large column is named LARGE_&lt;n&gt;.
 * <p/> 
 * The param elements configure the behaviour of the class when writing
 * a BufHandle.  hbm2ddl will not pick up the lengths from the length
 * parameters and so you should either:
 * <ol>
 * <li>Specify a length attribute for the small/large columns for which
 *     you want to use a different length.</li>
 * <li>Not run hbm2ddl.</li>
 * </ol>
 */
@SuppressWarnings("unchecked")
public class BufHandleTwoColumnType implements UserType, ParameterizedType {

    /**
     * These names are the param keys read by setParameterValues and written by
     * preProcessXMLResource. They are also the suffixes of the per-dialect configuration
     * properties.
     */
    static final String JDBC_SMALL_SIZE_PARAMETER = "small_len";
    static final String JDBC_SMALL_TYPE_PARAMETER = "small_type";
    static final String JDBC_LARGE_SIZE_PARAMETER = "large_len";
    static final String JDBC_LARGE_TYPE_PARAMETER = "large_type";

    private static final int BLOCK_READ_SIZE = 8192;
    private static final int JDBC_LARGE_COLUMN_TYPE_DEFAULT = java.sql.Types.BLOB;
    private static final int JDBC_SMALL_COLUMN_TYPE_DEFAULT = java.sql.Types.VARBINARY;    
    /**
     * Default inline limit in bytes. With 255, a 255-byte value goes to the small column and a
     * 256-byte value goes to the large one.
     */
    private static final long JDBC_SMALL_COLUMN_SIZE_DEFAULT = 255;
    /**
     * Read once when the class loads. The property being present with any value, even an empty
     * one, selects PureBufHandle instead of NativeBufHandle.
     */
    private static boolean pure_java =
        System.getProperty("com.tibco.tibems.tibemsd.internal.db.PURE_JAVA") != null;

    private long jdbc_small_column_size = JDBC_SMALL_COLUMN_SIZE_DEFAULT;
    private int jdbc_small_column_type = JDBC_SMALL_COLUMN_TYPE_DEFAULT;
    private int jdbc_large_column_type = JDBC_LARGE_COLUMN_TYPE_DEFAULT;

    public Object assemble(Serializable cached, Object owner)
        throws HibernateException {
        return null;
    }

    /**
     * Values are treated as immutable (isMutable is false), so the same handle instance is
     * returned rather than a copy.
     */
    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    public Serializable disassemble(Object value) throws HibernateException {
        return null;
    }

    /**
     * Null equals only null; otherwise the handles' own equals decides.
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
     * x must not be null.
     */
    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    public boolean isMutable() {
        return false;
    }

    /**
     * columns[0] is the small column and columns[1] the large one, matching the order in sqlTypes.
     * Returns null only when both columns are null.
     */
    public Object nullSafeGet(ResultSet results, String[] columns, Object owner)
        throws HibernateException, SQLException {
        BufHandle handle;
        Object    ret_val;
        InputStream is = null;
        Blob blob = null;
        OutputStream os = null;
        long len = 0;

        // The small column takes precedence. wasNull is checked as well because it reports on the
        // last column read.
        byte[] bytes = results.getBytes(columns[0]);
        if ((bytes != null) &&
             !results.wasNull ()) {
            len = bytes.length;
        } else {
            // The small column was null, so the value must be in the large column. If that one is
            // null too, the whole value is null.
            blob = results.getBlob(columns[1]);
            if (results.wasNull () ) {
                return null;
            }
            len = blob.length();
        }

        // The handle is sized from the column length before any data is copied into it.
        if (pure_java) {
            handle = new PureBufHandle((int) len);
        } else {
            handle = new NativeBufHandle(len);
        }

        /*
        * Copy data from result into newly-created
        * BufHandle.
        */
        try {
            os = handle.getOutputStream();
            // Bytes from the small column are written in one call; the large column is streamed in
            // blocks of BLOCK_READ_SIZE.
            if (bytes != null) {
                os.write(bytes);
            } else {
                is = blob.getBinaryStream();
                byte[] ba = new byte[BLOCK_READ_SIZE];
                int n;
                // Copy until read returns -1 at end of stream.
                while ((n = is.read(ba)) > 0)
                    os.write(ba, 0, n);
            }
            ret_val = handle;
        } catch (InvalidBufferException e1) {
            throw new HibernateException(e1);
        } catch (IOException e2) {
            throw new HibernateException(e2);
        } finally {
            // Close failures are ignored so they cannot replace an exception already thrown from
            // the copy.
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

    /**
     * Exactly one of the two parameters carries the data and the other is bound to SQL NULL, which
     * is how nullSafeGet tells which column to read. index is the small column and index+1 the
     * large one.
     */
    public void nullSafeSet(PreparedStatement statement, Object value, int index)
        throws HibernateException, SQLException {
        // A null value binds both columns to NULL, which nullSafeGet reads back as null.
        if (value == null) {
            statement.setNull(index, jdbc_small_column_type);
            statement.setNull(index+1, jdbc_large_column_type);
        } else {
            try {
                BufHandle _value = (BufHandle) value;

                // The boundary is inclusive: a value exactly jdbc_small_column_size bytes long is
                // stored inline.
                if (_value.getSize() <= jdbc_small_column_size) {
                    statement.setBinaryStream(index, _value.getInputStream(),
                                            (int) _value.getSize());
                    statement.setNull(index+1, jdbc_large_column_type);
                } else {
                    statement.setNull(index, jdbc_small_column_type);
                    statement.setBinaryStream(index+1, _value.getInputStream(),
                                            (int) _value.getSize());
                }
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

    /**
     * The order must stay small then large; nullSafeSet and nullSafeGet both rely on it.
     */
    public int[] sqlTypes() {
        return new int[] { jdbc_small_column_type, jdbc_large_column_type};
    }

    /**
     * Only parameters present in the mapping override the defaults. A value that is not a number
     * throws NumberFormatException.
     */
    public void setParameterValues (Properties parameters) {
        if (parameters != null) {
            String bh_size = parameters.getProperty (JDBC_SMALL_SIZE_PARAMETER);
            if (bh_size != null)
                jdbc_small_column_size = Long.valueOf(bh_size);
            String bh_type = parameters.getProperty (JDBC_SMALL_TYPE_PARAMETER);
            if (bh_type != null)
                jdbc_small_column_type = Integer.valueOf(bh_type);
            bh_size = parameters.getProperty (JDBC_LARGE_TYPE_PARAMETER);
            if (bh_size != null)
                jdbc_large_column_type = Integer.valueOf(bh_size);
        }
    }
    
    /**
     * Returns 0 when the property <class>.<param> is absent, and 0 is what the dialect walk treats
     * as not yet set. A property explicitly set to 0 therefore behaves like an absent one.
     */
    private static long getPropertyIfNotSet(Configuration cfg, String class_name, String propName)
    {
        String propval = cfg.getProperty(class_name+"."+propName);
        long longval = 0L;
        if (propval != null)
            longval = Long.valueOf(propval);
        
        return longval;
    }
    static void preProcessXMLResources(Configuration cfg, String... resources)
        throws MappingException,
                EMSDataStoreException,
                IOException
    {
        /*
         * The column sizes and types are looked up as configuration properties
         * of the form <dialect class name>.<parameter name>.
         */
        String dialect = cfg.getProperty("hibernate.dialect");
        // Zero means no setting was found. Zeros are left out of the generated XML, so the
        // defaults in this class apply.
        long small_len=0L, large_len=0L;
        int small_type=0, large_type=0;
        
        // Walk up the hierarchy of Dialect classes; the most specific class
        // that has a setting for a parameter wins.
        try {
            // If the dialect class cannot be loaded, every setting stays 0.
            Class dialectClass = BufHandleTwoColumnType.class.getClassLoader().loadClass(dialect);
            while ( dialectClass != null ) {
                String classname = dialectClass.getName();
                // A parameter found on a subclass is kept, and a superclass only fills parameters
                // that are still 0. For example, a subclass with small_len 1000 and a parent with
                // 500 gives 1000.
                if ( small_len==0L )
                    small_len = getPropertyIfNotSet(cfg, classname, JDBC_SMALL_SIZE_PARAMETER);
                if ( small_type==0 )
                    small_type = (int)getPropertyIfNotSet(cfg, classname, JDBC_SMALL_TYPE_PARAMETER);
                if ( large_len == 0L )
                    large_len = getPropertyIfNotSet(cfg, classname, JDBC_LARGE_SIZE_PARAMETER);
                if ( large_type==0 )
                    large_type = (int)getPropertyIfNotSet(cfg, classname, JDBC_LARGE_TYPE_PARAMETER);
                dialectClass = dialectClass.getSuperclass();
            }
        } catch (ClassNotFoundException e) {
        }
        
        
        // Every resource gets the same settings, and each is added to the configuration in the
        // order given.
        for (String resource : resources) { 
            String xml_data = preProcessXMLResource(resource, small_len, small_type, large_len, large_type);
            cfg.addXML(xml_data);
        }
    }
    
    /**
     * The cookie must make up the whole line apart from leading whitespace, because matches() is
     * used; anything after --> leaves the line unchanged. The name may be empty, which yields
     * columns SMALL_ and LARGE_.
     */
    private static final Pattern xmlMagicCookie = Pattern.compile("^\\s*<--\\s*ems-bufhandle\\s+(\\w*)\\s*-->");
   
    /*
     * Take a Hibernate resource and replace lines of the form:
     * 
     *  <--ems-bufhandle name -->
     *  
     * with the SMALL_name and LARGE_name column elements and a type element
     * for BufHandleTwoColumnType, e.g.
     *  
     *  <column name="SMALL_name" length="255"/>
     *  <column name="LARGE_name"/>
     *  <type name="com.tibco.tibems.tibemsd.internal.db.BufHandleTwoColumnType">
     *  <param name="small_len">255</param>
     *  </type>
     * 
     * Lengths and params are only written when they are non-zero.
     */
    private static String preProcessXMLResource(String resource, long small_len, int small_type, long large_len, int large_type)
        throws EMSDataStoreException,
                IOException 
    {
        // The resource is looked up relative to this class, so a name without a leading slash
        // resolves within this package.
        InputStream is = BufHandleTwoColumnType.class.getResourceAsStream(resource);
        if (is == null)
            throw new EMSDataStoreException("Unable to find mapping file "+resource);
        
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        
        String line;
        
        // Non-matching lines are copied unchanged, but every line ending is rewritten as the
        // platform line separator.
        while ((line=in.readLine()) != null) {
            Matcher magicMatcher = xmlMagicCookie .matcher(line);
            
            if (magicMatcher.matches()) {
                String columnSuffix = magicMatcher.group(1);   /* Column name -- first match group */
                
                out.format("<column name=\"SMALL_%s\"", columnSuffix);
                if (small_len != 0)
                    out.format(" length=\"%d\"", small_len);
                out.format("/>%n");
                out.format("<column name=\"LARGE_%s\"", columnSuffix);
                if (large_len != 0)
                    out.format(" length=\"%d\"", large_len);
                out.format("/>%n");
                out.format("<type name=\"com.tibco.tibems.tibemsd.internal.db.BufHandleTwoColumnType\">%n");
                if (small_len != 0)
                    out.format("<param name=\"%s\">%d</param>%n", JDBC_SMALL_SIZE_PARAMETER, small_len);
                if (small_type != 0)
                    out.format("<param name=\"%s\">%d</param>%n", JDBC_SMALL_TYPE_PARAMETER, small_type);                
                if (large_len != 0)
                    out.format("<param name=\"%s\">%d</param>%n", JDBC_LARGE_SIZE_PARAMETER, large_len);
                if (large_type != 0)
                    out.format("<param name=\"%s\">%d</param>%n", JDBC_LARGE_TYPE_PARAMETER, large_type);
                out.format("</type>%n");
            } else {
                out.println(line);
            }
        }
        in.close();
        out.close();
        return sw.toString();
    }
 
}
