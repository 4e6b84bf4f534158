/*
 * Handles DELETE requests that remove a queue, topic, durable, route or client connection from a
 * named EMS server. handleRoute runs the base handling, requires edit rights, checks the server
 * name, and parses the "type" and URL-decoded "name" route parameters before opening a connection.
 * It then creates a connection, calls the TibjmsAdmin destroy method that matches the type, and
 * replies 200 with a "Destroyed" message. Failures inside the try become a 500 with the admin
 * error text appended, and the connection is disconnected in the finally block in every case.
 */
package com.tibco.messaging.emsca.handlers.monitoring;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.handlers.BaseHandler;
import com.tibco.messaging.emsca.handlers.Route;
import com.tibco.messaging.emsca.internal.EmsConnection;
import com.tibco.messaging.emsca.internal.EmsConnections;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import java.net.URLDecoder;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DestroyHandler extends BaseHandler {

    public DestroyHandler( GUIServer server ) {
        super( server );
    }

    /**
     * Constants match the "type" route parameter after upper-casing, so "durable" selects DURABLE.
     */
    public static enum Type { QUEUE, TOPIC, DURABLE, CONNECTION, ROUTE }

    @Override
    public void handleRoute( Route route, String userName, HttpServletRequest request, HttpServletResponse response, String expires ) throws Exception
    {
        super.handleRoute( route, userName, request, response, expires );

        userCanEditOrFail( userName );

        final String server = route.getStringParam( "server" );
        isValidFileSystemResourceNameOrFail( server );

        // An unknown type makes valueOf throw IllegalArgumentException here, before any connection
        // is opened.
        final Type type = Type.valueOf( route.getStringParam( "type" ).toUpperCase() );
        // The name is URL-decoded as UTF-8, so percent-encoded characters in destination names
        // arrive as their literal text.
        String name = URLDecoder.decode( route.getStringParam( "name" ), "UTF-8" );

        if( name == null || name.isEmpty() )
            throw new HttpException( 400, "Bad Request" );

        // Declared outside the try so that the finally block can disconnect it, whether the
        // destroy succeeded or threw.
        EmsConnection c = null;
        EmsConnections acf = this.server.getBackbone().getConnections();
        try {
            c = acf.createConnection( server, userName, acf.getDeploymentListensFor( server ) );
            final TibjmsAdmin admin = c.getTibjmsAdmin();
            switch( type ) {
                case QUEUE:
                    admin.destroyQueue( name );
                    break;

                case TOPIC:
                    admin.destroyTopic( name );
                    break;

                case DURABLE:
                    // The request carries the durable's display form. resolveDurableDisplayName
                    // splits it into the durable name and client ID that destroyDurable needs, and
                    // the name is rebuilt afterwards so the reply message shows the resolved form.
                    DurableName durName = resolveDurableDisplayName( name, admin );
                    admin.destroyDurable( durName.name, durName.clientID );
                    name = displayName( durName.name, durName.clientID );
                    break;

                case ROUTE:
                    admin.destroyRoute( name );
                    break;

                case CONNECTION:
                    try {
                        // Connections are addressed by numeric ID, so a non-numeric name is
                        // rejected as a bad request.
                        long id = Long.parseLong(name);
                        admin.destroyConnection(id);
                    } catch (NumberFormatException ex) {
                        throw new HttpException(400, "Bad Request");
                    }
                    break;
            }

            String m = "Destroyed {0} {1}";
            m = MessageFormat.format( m, type.name().toLowerCase(), name );
            HttpResponseUtil.sendResponse( response, 200, m );

        } catch( Throwable ex ) {
            String m = "Unable to destroy {0} {1}";
            m = MessageFormat.format( m, type.name().toLowerCase(), name );
            // Only admin-library exceptions add their message text. Any other failure reports just
            // the generic "Unable to destroy" text, with the cause attached to the HttpException.
            if( ex instanceof TibjmsAdminException )
                m += ": "+ex.getMessage();
            throw new HttpException( 500, m, ex );

        } finally {
            if( c != null )
                c.disconnect();
        }
    }

    @Override
    public boolean acceptsRequestMethod( String method ) {
        return "DELETE".equals( method );
    }

}
