/*
 * Subclass of Jetty's data-source JAAS login module that keeps its login logic. Its constructor
 * logs two warnings pointing the JAAS file at a replacement class.
 */
package org.eclipse.jetty.plus.jaas.spi;

import com.tibco.messaging.emsca.internal.CentralAdminServer;

public class DataSourceLoginModule extends org.eclipse.jetty.jaas.spi.DataSourceLoginModule
{
    /**
     * Static and shared by every instance, so the warnings appear only until this is set.
     */
    private static boolean notified = false;
    
    public DataSourceLoginModule ()
    {
        if (!notified)
        {
            CentralAdminServer.logger.warning("Jetty JAAS provider implementation has been updated.");
            CentralAdminServer.logger.warning("Please replace org.mortbay.jetty.plus.jaas.spi.DataSourceLoginModule with org.eclipse.jetty.plus.jaas.spi.DataSourceLoginModule in your JAAS file.");
            notified = true;
        }
    }
}
