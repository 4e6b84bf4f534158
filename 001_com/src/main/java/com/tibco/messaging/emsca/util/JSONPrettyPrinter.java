/*
 * Serializes json-simple objects and arrays into indented text, or onto one compact line, and can
 * reformat JSON files in place. encode hands the root to writeObject or writeArray, which recurse
 * through writeValue with a depth that indent turns into leading whitespace. The instance fields
 * indent and newLine set the layout for the whole call. Object keys are written in sorted order,
 * with constraint_type and constraint_range moved to the front. The static helpers create a fresh
 * printer per call, and prettyPrint(File) writes through a working file and keeps the old content
 * as a backup.
 */
package com.tibco.messaging.emsca.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public class JSONPrettyPrinter
{
    /**
     * Default per-level indentation of two spaces, used by every new printer.
     */
    private static String DEFAULT_INDENT = "  ";

    /**
     * String written once per nesting level before each member; null turns indentation off
     * entirely.
     */
    private String indent = DEFAULT_INDENT;
    /**
     * When false no line breaks are written, so together with a null indent the output is a single
     * line.
     */
    private boolean newLine = true;
    
    public static void main(String[] args)
        throws Exception
    {
        if (args.length > 0) {
            File f;
            
            // Each argument naming an existing regular file is reformatted in place; other
            // arguments are skipped without a message.
            for (String s : args) {
                f = new File(s);
                if (f.exists() && f.isFile()) {
                    prettyPrint(f);
                }
            }
        }
    }
    
    public static String print( Object object ) {
    	try {
    		JSONPrettyPrinter printer = new JSONPrettyPrinter();
    		// Compact form with no line breaks or indentation, e.g. {"a":1,"b":[2]}; any exception
    		// yields null instead.
    		printer.newLine = false;
    		printer.indent = null;
    		return printer.encode(object);
    	} catch(Exception exp) {
    		return null;
    	}
    }
        
    public static void prettyPrint( File file )
        throws IOException, ParseException
    {
        FileReader reader = null;
        FileWriter writer = null;
        
        try {
            reader = new FileReader( file );
            // The top-level value must be an object; a file holding a top-level array fails the
            // cast with ClassCastException.
            JSONObject jo = (JSONObject) JSONValue.parseWithException(reader);
            File parent = file.getParentFile();
            // Output goes to a sibling file with the suffix _working, so the original stays intact
            // until encoding has finished.
            File temp = new File( parent, file.getName() + "_working" );
            writer = new FileWriter( temp );
            JSONPrettyPrinter pp = new JSONPrettyPrinter();
            pp.encode( jo, writer );
            // both files are closed before they are renamed
            writer.close();
            reader.close();
            File bak = new File( parent, file.getName() + "_bak" );
            // The original moves to a _bak sibling before the new file takes its name; if the
            // second rename fails, the content sits in _bak and _working and the original name is
            // gone.
            if ( !file.renameTo( bak ) ) {
                throw new IOException( "Unable to rename: " + file.getAbsolutePath() + " to " + bak.getAbsolutePath() );
            }
            if ( !temp.renameTo( file ) ) {
                throw new IOException( "Unable to rename: " + temp.getAbsolutePath() + " to " + file.getAbsolutePath() );
            }
        } finally {
            // Closing again here covers the paths where parsing, encoding or a rename threw before
            // the explicit closes.
            if ( reader != null )
                reader.close();
            if ( writer != null )
                writer.close();            
        }
    }
    
    public static String prettyPrint( Object object ) {
    	try {
    		JSONPrettyPrinter printer = new JSONPrettyPrinter();
    		// Uses the default two-space indent and line breaks; returns null on any exception
    		// rather than throwing.
    		return printer.encode(object);
    	} catch(Exception exp) {
    		return null;
    	}
    }

    public void encode( Object object, Writer writer ) throws IOException {
        // Only objects and arrays are written at the top level; any other value produces nothing
        // except the optional trailing newline.
        if ( object instanceof JSONObject ) {
            writeObject( (JSONObject) object, writer, 0 );
        } else if ( object instanceof JSONArray ) {
            writeArray( (JSONArray) object, writer, 0 );
        }

        if( this.newLine ) {
          writer.write( "\n" );
        }

    }

    public String encode( Object object ) throws IOException {
        StringWriter writer = new StringWriter();

        encode( object, writer );
        // StringWriter.close has no effect, so the buffer is still readable afterwards.
        writer.close();

        return writer.toString();
    }

    protected void indent( Writer writer, int depth )
        throws IOException
    {
        // Writes depth copies of the indent string, e.g. depth 2 with the default gives four
        // spaces.
        if( indent != null ) {
          for ( int i = 0; i < depth; i++ ) {
            writer.write( indent );
          }
        }
    }

    protected void writeObject( Map object, Writer writer, int depth )
        throws IOException
    {
        Set<String> keySet = object.keySet();
        ArrayList<String> keys = new ArrayList<String>();

        keys.addAll( keySet );
        // Sorting makes the output order independent of the map's iteration order.
        Collections.sort( keys );

        /*
         * For constraints, always promote constraint_type and constraint_range
         * so they are displayed first.
         */
        if ( keys.contains( "constraint_type" ) ) {
            // Example: sorted keys [a, constraint_range, constraint_type, z] become
            // [constraint_type, constraint_range, a, z]; constraint_range moves only when
            // constraint_type is present.
            keys.remove( "constraint_type" );
            keys.add( 0, "constraint_type" );
            if ( keys.contains( "constraint_range" ) ) {
                keys.remove( "constraint_range" );
                keys.add( 1, "constraint_range" );
            }
        }
        
        // An empty object is written as {} with no inner line break or indentation.
        if ( keys.size() == 0 ) {
            writer.write( "{}" );
        } else {
            writer.write( "{" );
            if( this.newLine ) {
              writer.write( "\n" );
            }
    
            boolean first = true;
    
            for ( String key : keys ) {
                Object value = object.get( key );
    
                // The comma follows the previous member, so none appears after the last one.
                if ( ! first ) {
                    writer.write( "," );
                    if( this.newLine ) {
                      writer.write( "\n" );
                    }
                }
    
                indent( writer, depth + 1 );
                writer.write( '"' );
                writer.write( JSONObject.escape( key ) );
                writer.write( '"' );
                // No space follows the colon, so a member looks like "name":value.
                writer.write( ":" );
                // Nested values are written at depth + 1, so their closing bracket lines up with
                // this key.
                writeValue( value, writer, depth + 1 );
                first = false;
            }
            if( this.newLine ) {
              writer.write( "\n" );
            }
            // The closing brace is indented to the depth of the object's own opening line.
            indent( writer, depth );
            writer.write( "}" );
         }
    }

    protected void writeArray( List object, Writer writer, int depth )
        throws IOException
    {
        writer.write( "[" );
        // Empty arrays skip the line break and indentation so they print as [].
        if( this.newLine && (object.size() > 0) ) {
          writer.write( "\n" );
        }

        boolean first = true;

        for ( Object value : object ) {
            if ( ! first  ) {
                writer.write( "," );
                if( this.newLine ) {
                  writer.write( "\n" );
                }
            }
            if (object.size() > 0) {
                indent( writer, depth + 1 );
            }
            writeValue( value, writer, depth + 1 );
            first = false;
        }

        // Example at depth 0 with the default indent: the list [1, 2] becomes "[", "  1,", "  2",
        // "]" on four lines.
        if( object.size() > 0 ) {
          if( this.newLine ) {
            writer.write( "\n" );
          }
          indent( writer, depth );
        }
        writer.write( "]" );
    }

    protected void writeValue( Object value, Writer writer, int depth )
        throws IOException
    {
        // Map and List are tested before JSONAware because json-simple's JSONObject and JSONArray
        // are both, so nested ones are pretty-printed rather than written compactly by
        // toJSONString.
        if ( value instanceof Map ) {
            writeObject( (Map) value, writer, depth );
        } else if ( value instanceof List ) {
            writeArray( (List) value, writer, depth );
        } else if ( value instanceof JSONAware ) {
            // Other JSONAware values supply their own JSON text, written as is.
            writer.write( ((JSONAware) value).toJSONString() );
        } else if ( value instanceof String ) {
            writer.write( '"' );
            writer.write( JSONObject.escape( value.toString() ) );
            writer.write( '"' );
        } else if ( value instanceof Number ) {
            // Numbers use toString, e.g. 42 or 1.5.
            writer.write( value.toString() );
        } else if ( value instanceof Boolean ) {
            if ( (Boolean) value ) {
                writer.write( "true" );
            } else {
                writer.write( "false" );
            }
        } else {
            // null and any type not matched above are written as the literal null.
            writer.append( "null" );
        }
    }
}
