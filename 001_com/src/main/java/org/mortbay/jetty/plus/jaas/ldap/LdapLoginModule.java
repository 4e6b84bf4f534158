/*
 * Subclass of Jetty's LDAP JAAS login module that adds no login logic. Its constructor logs two
 * warnings naming the replacement class for the JAAS file.
 */
package org.mortbay.jetty.plus.jaas.ldap;

import com.tibco.messaging.emsca.internal.CentralAdminServer;

public class LdapLoginModule extends org.eclipse.jetty.jaas.spi.LdapLoginModule
{
    /**
     * Static, so it is shared by all instances; once set, later constructions log nothing.
     */
    private static boolean notified = false;
    
    public LdapLoginModule ()
    {
        if (!notified)
        {
            CentralAdminServer.logger.warning("Jetty JAAS provider implementation has been updated.");
            CentralAdminServer.logger.warning("Please replace org.mortbay.jetty.plus.jaas.ldap.LdapLoginModule with org.eclipse.jetty.plus.jaas.spi.LdapLoginModule in your JAAS file.");
            notified = true;
        }
    }
}
