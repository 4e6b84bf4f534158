package com.tibco.messaging.emsca.handlers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the requests of the routes it is registered for.
 */
public interface RouteHandler {

    /**
     * @param expires the Expires date for cacheable answers
     */
    void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response,
                     String expires) throws Exception;

    boolean acceptsRequestMethod(String requestMethod);
}
