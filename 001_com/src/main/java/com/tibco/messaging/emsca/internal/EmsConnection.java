package com.tibco.messaging.emsca.internal;

import com.tibco.tibjms.admin.TibjmsAdmin;

import java.io.IOException;
import java.util.List;
import java.util.logging.LogRecord;

/**
 * Provides access through an EMS server managed though EMSCA.
 */
public interface EmsConnection {
    
    /**
     * Interface fields are implicitly public, static and final, so every implementation shares
     * this scheme prefix.
     */
    static final String SSL_LISTEN_PROTOCOL = "ssl://";
    
    /**
     * Connect to the server.
     * 
     * @return True if the connection succeeded.
     */
    boolean connect() throws IOException;
    
    /**
     * Disconnect from the server.
     */
    void disconnect();
    
    /**
     * Returns the configuration file that this EMS connection can manage.
     * 
     * @param includeDefaults If false, then only items in the configuration
     *            that have been set are returned.
     */
    byte[] getServerConfiguration(boolean includeDefaults) throws IOException;
    
    /**
     * Returns the configuration file that this EMS connection can manage.
     */
    byte[] getServerConfiguration() throws IOException;

    /**
     * Replaces the configuration.
     * 
     * @return True if the replacement succeeded.
     */
    boolean setServerConfiguration( byte[] configuration, boolean forced ) throws IOException;
    
    /**
     * Whether the most recent change to the configuration requires restart
     */
    boolean isRestartRequired();
    
    /**
     * Whether the most recent change has been detected on the server
     */
    boolean isJsonModified();

    /**
     * @return Returns a connection-specific log.
     */
    List<LogRecord> getConnectionLog();
    
    /**
     * @return The display name.
     */
    String getDisplayName();

    /**
     * @return Returns a trace buffer of the current objects used in this connection.
     */
    String[] getTraceBuffer();

    /**
     * @return the tibjms admin connection
     */
	TibjmsAdmin getTibjmsAdmin();
    
	/**
	 * Determine if this connection is an appliance.
	 */
    boolean isAppliance() throws IOException;
}
