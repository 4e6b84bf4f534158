/*
 * Answers a GET by redirecting the browser to the default path supplied by the backbone, after the
 * base handler's processing.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.GUIServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects the request to the default path of the EMSCA GUI.
 */
public class EmscDefaultHandler extends BaseHandler {

    public EmscDefaultHandler(GUIServer server) {
        super(server);
    }

    @Override
    public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response,
            String expires) throws Exception {
        super.handleRoute(route, userName, request, response, expires);
        // The redirect target is read from the backbone on each request rather than fixed at
        // construction.
        response.sendRedirect(server.getBackbone().getDefaultPath());
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        return "GET".equals(method);
    }
}
