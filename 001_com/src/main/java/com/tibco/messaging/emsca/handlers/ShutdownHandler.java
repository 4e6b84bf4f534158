/*
 * Handles a POST request that stops the Central Administration server. It checks edit rights and
 * logs the caller, then schedules a ShutdownTask on a new Timer to run two seconds later, and
 * replies 200 straight away.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.HttpResponseUtil;

import java.util.Timer;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShutdownHandler extends BaseHandler {

    public ShutdownHandler(GUIServer server) {
        super(server);
    }

    @Override
    public void handleRoute(Route route, String userName, 
                            HttpServletRequest request,
                            HttpServletResponse response, 
                            String expires) 
        throws Exception 
    {
        super.handleRoute(route, userName, request, response, expires);
        
        userCanEditOrFail(userName);
        
        CentralAdminServer.logger.log(Level.FINE, "Shutdown Request initiated by " + userName);

        // Schedule the shutdown task to be executed in 2 seconds
        Timer timer = new Timer();
        // The 2000 ms delay lets the reply below be written before the task, running on the
        // Timer's own thread, shuts the server down and exits the JVM.
        timer.schedule(new ShutdownTask(server.getBackbone()), 2000L);

        // Tell the client the server is shutting down
        HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, "EMS Central Administration Server is shutting down...");
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        return "POST".equals(method);
    }
}
