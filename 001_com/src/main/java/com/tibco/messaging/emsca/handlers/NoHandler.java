/*
 * Fallback handler that accepts any request method and answers each with Bad Request. Before
 * replying, it logs at fine level a message naming the request's path info, method and user.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.HttpResponseUtil;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The default handler. Understands nothing.
 * 
 * Always responds with Bad Request
 */
public class NoHandler extends BaseHandler {

	public NoHandler(GUIServer server) {
		super(server);
	}

	@Override
	public void handleRoute(Route route, String userName,
			HttpServletRequest request, HttpServletResponse response,
			String expires) throws Exception {
		super.handleRoute(route, userName, request, response, expires);
		String method = request.getMethod();
		String path = request.getPathInfo();
		// The same formatted message goes to the log and into the response body, so the client
		// sees which path and method were refused.
		String m = "Request for {0} using method {1} by user {2} was not allowed.";
		m = MessageFormat.format(m, path, method, userName);
		CentralAdminServer.logger.fine(m);
		HttpResponseUtil.sendBadRequestResponse(response, m);
	}

	@Override
	public boolean acceptsRequestMethod(String method) {
		return true;
	}
}
