/*
 * A managed server identified by a validated display name and a URI; it converts to and from a
 * JSON object with the keys "displayName" and "uri". Instances sort by display name, and two
 * instances are equal only when both name and URI match.
 */
package com.tibco.messaging.emsca.internal;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.simple.JSONObject;

public class ManagedServer implements Comparable<ManagedServer> {
        
    public static final String SERVER_URI = "uri";
    public static final String DISPLAY_NAME = "displayName";
        
    private String displayName;
    private URI uri;
        
    public ManagedServer(String displayName, URI uri) {
        // An empty name is turned into null, so it fails validation below with the "cannot be
        // null" message.
        if (displayName != null && displayName.length() == 0) {
            displayName = null;
        }
        if (uri == null) {
            throw new IllegalArgumentException("uri cannot be null");
        }
        FileSystemResourceName.validateNameOrDie(displayName);
        this.displayName = displayName;
        this.uri = uri;
    }
        
    public int getPort() {
        // URI.getPort returns -1 when the URI has no port.
        return uri.getPort();
    }
        
    @Override
    public int hashCode() {
        // Hashing by URI alone stays consistent with equals, since equal instances share a URI.
        return uri.hashCode();
    }
    
    @Override
    public boolean equals (Object o) {
        if (o instanceof ManagedServer) {
            ManagedServer ms = (ManagedServer)o;
            return ms.displayName.equals(displayName) && ms.uri.equals(uri);
        }
        return false;
    }
        
    public JSONObject toJSON() {
        JSONObject retVal = new JSONObject();
        retVal.put(DISPLAY_NAME,displayName);
        retVal.put(SERVER_URI, uri.toString());
        return retVal;
    }
        
    public static ManagedServer parse(JSONObject json) throws URISyntaxException {            
        String uri = (String)json.get(SERVER_URI);
        // A missing or empty uri is rejected here; a malformed one raises URISyntaxException from
        // the URI constructor.
        if (uri == null || uri.length() == 0) {
            throw new IllegalArgumentException("uri cannot be null."); 
        }
        return new ManagedServer((String)json.get(DISPLAY_NAME),new URI(uri)); 
    }
    
    @Override
    public int compareTo(ManagedServer o) {
        return displayName.compareTo(o.displayName);
    }
}
