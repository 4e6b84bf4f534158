/*
 * Serves cached static resources for GET requests and answers with the bytes, a 304 or a 404. The
 * matched path has its "/gui" prefix removed and is looked up in the server's statics cache. An
 * If-Modified-Since header that exactly equals the cached entry's lastModified text short-circuits
 * to 304. HTML content is passed through the backbone's preprocessStaticFile before sending, while
 * every other type goes out as cached. A cache miss is logged and answered with a plain-text 404.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.CacheEntry;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.MimeTypes;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;

public class ResourceHandler extends BaseHandler{
    
    public ResourceHandler(GUIServer server){
        super(server);
    }
    
    @Override
    public void handleRoute(Route route, String userName, HttpServletRequest request,
            HttpServletResponse response, String expires) throws Exception {
        // The base handler runs before any resource work, so whatever it does to the request or
        // response applies to every reply below.
        super.handleRoute(route, userName, request, response,expires);
        
        String resourcePath = route.getMatchedRoute();
        // Only the first four characters are cut, so the leading slash stays: "/gui/app.js"
        // becomes "/app.js", which is the form used as the cache key.
        if(resourcePath.startsWith("/gui/")){
            resourcePath = resourcePath.substring(4);
        }
        
        CacheEntry data = this.server.getStatics().getEntry(resourcePath);
         // If the client asked us if the file has changed
        String ifModifiedSince = request.getHeader(HttpHeader.IF_MODIFIED_SINCE.asString());
        // And we compute that it has not changed, return a 304
        if( ifModifiedSince != null && data != null && ifModifiedSince.equals(data.lastModified)) {
            response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
            return;
            
        }
        
        if(data != null) {
            byte[] bytes=null;
            // The MIME type comes from the path's form, not from the cached bytes, and it alone
            // decides whether preprocessing happens.
            String mimeType = MimeTypes.getMimeTypeForPath(resourcePath);
            // HTML files are preprocessed before being sent
            if("text/html".equals(mimeType)){
                bytes = server.getBackbone().preprocessStaticFile(data.data);
            }else{
                bytes = data.data;
            }
            
            // The same lastModified value is sent back so the client can echo it in a later
            // If-Modified-Since and get a 304.
            HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, bytes, mimeType,data.lastModified,expires);
        
        } else {
            // missing ".map" files are only logged at finest level

            if (resourcePath.endsWith(".map")) {
                CentralAdminServer.logger.finest("Unable to find resource for " + resourcePath);
            } else {
             CentralAdminServer.logger.warning("Unable to find resource for " + resourcePath);
            }
        
            //send 404
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            // The body echoes the route as matched, before the "/gui" prefix was removed.
            response.getWriter().write("No handler matched for request " + route.getMatchedRoute());
            response.flushBuffer();
        }
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        // Any other method, including HEAD, is refused by this handler.
        return "GET".equals(method);
    }

    
}
