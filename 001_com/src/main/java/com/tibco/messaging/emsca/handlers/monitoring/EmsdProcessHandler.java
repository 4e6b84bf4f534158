/*
 * Serves POST requests that shut down the EMS server process named in the route, but only when the
 * query string contains a "shutdown" parameter. handleRoute checks edit rights and the name, then
 * hands off to shutdown. That method leases a connection from the shared connection pool and
 * connects it. An appliance is refused with a 400; any other server gets TibjmsAdmin.shutdown and
 * a 200 reply. Admin errors are reported as 502, and the leased connection is always disconnected
 * and returned to the pool.
 */
package com.tibco.messaging.emsca.handlers.monitoring;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.handlers.BaseHandler;
import com.tibco.messaging.emsca.handlers.Route;
import com.tibco.messaging.emsca.internal.EmsConnections;
import com.tibco.messaging.emsca.internal.EmsLeasedConnection;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.QueryString;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles EMSD process operations.  Currently only shutdown is supported.
 */
public class EmsdProcessHandler extends BaseHandler {

    public EmsdProcessHandler( GUIServer server ) {
        super( server );
    }

    @Override
    public void handleRoute( Route route, String userName, HttpServletRequest request, HttpServletResponse response, String expires ) throws Exception {
        super.handleRoute( route, userName, request, response, expires );

        userCanEditOrFail( userName );

        final String name = route.getStringParam( "name" );

        // The name is validated before it is used to look up a deployment or lease a connection.
        isValidFileSystemResourceNameOrFail( name );

        QueryString qs = new QueryString( request );
        // Only the presence of "shutdown" is checked, not its value. A request without it gets a
        // 400 and no connection is leased.
        if( qs.containsParameter( "shutdown" ) )
            shutdown( userName, response, name );
        else
            throw new HttpException( 400, "No parameters provided." );
    }

    private void shutdown( String userName, HttpServletResponse response, String name ) throws InterruptedException, IOException {
        // Shutdown emsd
        EmsConnections acf = server.getBackbone().getConnections();
        EmsLeasedConnection c = null;
        try {
            // The connection is leased rather than created, so it must be given back through
            // releaseConnection. connect() is called explicitly before the appliance check and the
            // admin calls.
            c = acf.leaseConnection( userName, name, acf.getDeploymentListensFor( name ) );
            c.connect();

            // Appliances get a 400 response written directly; the request still returns normally,
            // and the finally block still releases the lease.
            if( c.isAppliance() )
                HttpResponseUtil.sendResponse( response, 400, "Shutting down appliances is not allowed." );

            else {

                TibjmsAdmin admin = c.getTibjmsAdmin();
                admin.shutdown();
                HttpResponseUtil.sendResponse( response, 200, MessageFormat.format( "Shutting down {0}.", name ) );
            }

        } catch( TibjmsAdminException ex ) {
            // 502 indicates that the EMS server, not this request, failed. The admin exception is
            // kept as the cause.
            throw new HttpException( 502, MessageFormat.format( "Unable to shutdown {0}.", name ), ex );

        } finally {
            // Disconnect comes before release, so the pool gets the connection back closed. This
            // step is skipped only if leaseConnection itself failed.
            if( c != null ) {
                c.disconnect();
                acf.releaseConnection( c );
            }
        }
    }

    @Override
    public boolean acceptsRequestMethod( String method ) {
        return "POST".equals( method );
    }

}
