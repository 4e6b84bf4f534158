/*
 * Recognizes jar: and file: URLs, splits a jar URL into the archive URL and entry path, and reads
 * the modification time of the file a URL points to. lastModified resolves a jar URL to its
 * archive first, so an entry reports the time of the jar that holds it.
 */
package com.tibco.messaging.emsca.util;

import com.tibco.messaging.emsca.internal.CentralAdminServer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

public class JarUtilities
{
    public static boolean isJarURL(URL url) {
        if ( url == null )
            return false;

        String protocol = url.getProtocol();
        return "jar".equals( protocol );
    }    
    
    public static boolean isFileURL(URL url) {
        if ( url == null )
            return false;
        
        String protocol = url.getProtocol();
        return "file".equals( protocol );
    }    
    
    public static URL getJarFile(URL jarURL) {
        if ( ! isJarURL( jarURL ) )
            return null;
        
        String path = jarURL.getPath();
        // Example: for jar:file:/lib/x.jar!/a/B.class the path is file:/lib/x.jar!/a/B.class, and
        // the text before !/ gives file:/lib/x.jar.
        int index = path.indexOf( "!/" );
        
        try {
            return new URL( path.substring( 0, index ) );
        } catch ( MalformedURLException ex ) {
            return null;
        }
    }

    public static String getJarFilePath( URL jarURL ) {
        if ( ! isJarURL( jarURL ) ) {
            return null;
        }
        
        String path = jarURL.getPath();
        int index = path.indexOf( "!/" );
        
        // The entry keeps its leading slash, e.g. /a/B.class; a path without the separator maps to
        // "/".
        return ( index == -1 ) ? "/" : path.substring( index + 1 );
    }
 
    public static long lastModified( URL url ) {
        URL fileURL = url;
        
        if ( isJarURL( fileURL ) ) {
            fileURL = getJarFile( url );
        }

        // -1 is returned for non-file URLs, missing files and any failure, which is logged as
        // SEVERE.
        if (fileURL != null && isFileURL( fileURL ) ) {
            try {
                File f = new File( fileURL.toURI() );
                
                if (! f.exists() ) {
                    return -1l;
                }
                
                return f.lastModified();
            } catch ( Exception ex ) {
                CentralAdminServer.logger.log( Level.SEVERE, 
                                               "Exception while parsing jar URI " + fileURL.toString(), 
                                               ex );                
            }
        }
        
        return -1l;
    }

}
