/*
 * Subclass of Jetty's property-file JAAS login module with unchanged login logic. Its constructor
 * logs two warnings that name the class the JAAS file should use instead.
 */
package org.eclipse.jetty.plus.jaas.spi;

import com.tibco.messaging.emsca.internal.CentralAdminServer;

public class PropertyFileLoginModule extends org.eclipse.jetty.jaas.spi.PropertyFileLoginModule
{
    /**
     * Static flag shared by all instances; after the first construction sets it, later ones skip
     * the warnings.
     */
    private static boolean notified = false;
    
    public PropertyFileLoginModule ()
    {
        if (!notified)
        {
            CentralAdminServer.logger.warning("Jetty JAAS provider implementation has been updated.");
            CentralAdminServer.logger.warning("Please replace org.mortbay.jetty.plus.jaas.spi.PropertyFileLoginModule with org.eclipse.jetty.plus.jaas.spi.PropertyFileLoginModule in your JAAS file.");
            notified = true;
        }
    }
}
