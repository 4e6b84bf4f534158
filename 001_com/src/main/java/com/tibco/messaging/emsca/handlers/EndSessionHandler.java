package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.internal.EMSCAJAASRealm;
import com.tibco.messaging.emsca.util.HttpResponseUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles ending the session for this browser client. Releases the
 * user's role information held by the JAAS realm, invalidates the
 * session and redirects the browser.
 */
public class EndSessionHandler extends BaseHandler {

    private final String redirectURL;

	/**
	 * 
	 * @param server A reference to the local server object
	 * @param redirectURL The URL to redirect to when the session
	 * is ended and a JAAS realm is in use.
	 */
    public EndSessionHandler(GUIServer server, String redirectURL) {
        super(server);
        this.redirectURL = redirectURL;
    }

    /**
     * Role info is released before the session is invalidated, and only when a JAAS realm is
     * configured.
     */
    @Override
    public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response,
            String expires) throws Exception {
        super.handleRoute(route, userName, request, response, expires);

        CentralAdminServer emsca = server.getBackbone().getCentralAdminServer();
        EMSCAJAASRealm jaas = emsca.getJAASRealm();
        if (jaas != null) {
            jaas.releaseUserRoleInfo(userName);
        }
        HttpResponseUtil.invalidateSession(request, response);
        // The configured redirect URL is used only with a JAAS realm. Otherwise the browser is
        // sent to the root.
        if (jaas != null) {
            response.sendRedirect(redirectURL);
        } else {
            response.sendRedirect("/");
        }
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        return "POST".equals(method) || "GET".equals(method);
    }
}
