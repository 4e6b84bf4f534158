/*
 * Serves the cached main HTML page on GET. The entry is looked up in the server's static cache,
 * and a conditional request whose date matches the entry gets 304. Otherwise the bytes are run
 * through the backbone's preprocessing and sent with the entry's last-modified value and the given
 * expiry.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.CacheEntry;
import com.tibco.messaging.emsca.util.HttpResponseUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;

/**
 * Handles getting the EMSCA HTML source
 */
public class EmscaHtmlHandler extends BaseHandler {

    public EmscaHtmlHandler(GUIServer server) {
        super(server);
    }

    @Override
    public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response,
            String expires) throws Exception {
        super.handleRoute(route, userName, request, response, expires);
        CacheEntry data = server.getStatics().getEntry("/emsca.html");

        String v = request.getHeader(HttpHeader.IF_MODIFIED_SINCE.asString());
        // The If-Modified-Since header is compared to the cached value by exact string equality,
        // not parsed as a date, so any other spelling of the same time falls through to a full
        // reply.
        if (v != null && data != null && v.equals(data.lastModified)) {
            response.sendError(304);  // not changed
            return;
        }

        if (data != null) {
            byte[] bytes = server.getBackbone().preprocessStaticFile(data.data);
            HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, bytes, "text/html", data.lastModified,
                    expires);
        } else {
            // A missing cache entry is logged as a warning and answered with 404 and a plain-text
            // message.
            CentralAdminServer.logger.warning("There's something wrong with the EMSCA installation." + " Unable to find /emsca.html");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.getWriter().write("There's something wrong with the EMSCA installation." + " Unable to find /emsca.html");            
            response.flushBuffer();
        }
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        return "GET".equals(method);
    }
}
