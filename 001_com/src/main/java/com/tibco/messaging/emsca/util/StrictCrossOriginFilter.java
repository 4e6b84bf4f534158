/*
 * Rejects HTTP requests whose Origin header is not permitted by setting 403 Forbidden and not
 * passing them down the chain. init turns the comma-separated allowedOrigins parameter into an
 * any-origin flag or a list of origins. handle reads that state on each request and chooses one of
 * three checks: any origin passes; an empty list needs the origin's host and port to equal the
 * Host header; a non-empty list needs a case-insensitive match with an entry. Requests with no
 * Origin header are always passed on.
 */
package com.tibco.messaging.emsca.util;

import com.tibco.messaging.emsca.internal.CentralAdminServer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.StringUtil;

public class StrictCrossOriginFilter extends CrossOriginFilter
{
    private static final String ORIGIN_HEADER = "Origin";
    private static final String HOST_HEADER = "Host";
    private static final String ANY_ORIGIN = "*";
    private static final String DEFAULT_ALLOWED_ORIGINS = "";
    private boolean anyOriginAllowed;
    /**
     * Filled by init in configuration order and read on every request; when empty and
     * anyOriginAllowed is false, handle compares the origin with the Host header instead.
     */
    private List<String> allowedOrigins = new ArrayList<String>();

    public void init(FilterConfig config) throws ServletException
    {
        String allowedOriginsConfig = config.getInitParameter ("allowedOrigins");
        anyOriginAllowed = generateAllowedOrigins (allowedOrigins, allowedOriginsConfig, DEFAULT_ALLOWED_ORIGINS);

        CentralAdminServer.logger.finest ("Strict cross-origin filter configuration: allowedOrigins = " + allowedOriginsConfig);
    }

    private boolean generateAllowedOrigins (List<String> allowedOriginStore, String allowedOriginsConfig, String defaultOrigin)
    {
        if (allowedOriginsConfig == null)
        {
            allowedOriginsConfig = defaultOrigin;
        }

        String[] allowedOrigins = StringUtil.csvSplit(allowedOriginsConfig);
        for (String allowedOrigin : allowedOrigins)
        {
            if (allowedOrigin.length() > 0)
            {
                if (ANY_ORIGIN.equals(allowedOrigin))
                {
                    allowedOriginStore.clear();
                    return true;
                }
                else
                {
                    allowedOriginStore.add(allowedOrigin);
                }
            }
        }
        return false;
    }

    /**
     * The casts throw ClassCastException for a non-HTTP request.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        handle((HttpServletRequest) request, (HttpServletResponse) response, chain);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException
    {
    	String origin = request.getHeader (ORIGIN_HEADER);
        if (origin == null)
        {
            CentralAdminServer.logger.finest ("Cross-origin request to " + request.getRequestURI() + " with no Origin header allowed");
        }
        else
        {
            if (anyOriginAllowed)
            {
                CentralAdminServer.logger.finest ("Cross-origin request to " + request.getRequestURI() + " with origin '" + origin + "' allowed; all origins are allowed");
            }
            else if (allowedOrigins.isEmpty())
            {
                // check if the host portion of the Origin header matches this Host
            	String host = request.getHeader (HOST_HEADER);
            	try
            	{
            		URL originURL = new URL (origin);
            		// Reassigning origin makes the denial message log the authority rather than
            		// the full header.
            		origin = originURL.getAuthority ();
            		if (!origin.equalsIgnoreCase (host))
            		{
                        CentralAdminServer.logger.warning ("Cross-origin request to " + request.getRequestURI() + " with origin '" + origin + "' denied");
                        // Only the status is set and the chain is skipped; nothing is written to
                        // the body here.
                        response.setStatus (HttpServletResponse.SC_FORBIDDEN);
                        return;
            		}
            	}
            	catch (MalformedURLException e)
            	{
            		// do literal comparison with host
                    if (!origin.equalsIgnoreCase (host))
                    {
                        CentralAdminServer.logger.warning ("Cross-origin request to " + request.getRequestURI() + " with origin '" + origin + "' denied");
                        response.setStatus (HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
            	}
            }
            else
            {
                if (!originMatches (allowedOrigins, origin))
                {
                    CentralAdminServer.logger.finest ("Cross-origin request to " + request.getRequestURI() + " with origin '" + origin + "' denied; origin is not in allowed origins list");
                    response.setStatus (HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                else
                {
                    CentralAdminServer.logger.finest ("Cross-origin request to " + request.getRequestURI() + " with origin '" + origin + "' allowed");
                }
            }
        }

        chain.doFilter (request, response);
    }
    
    private boolean originMatches (List<String> allowedOrigins, String originList)
    {
    	if (originList.trim().length() == 0)
    		return false;
    	
    	String[] origins = originList.split (" ");
    	for (String origin : origins)
    	{
        	if (origin.trim().length() == 0)
        		continue;
        	
    		for (String allowedOrigin : allowedOrigins)
    		{
    			if (allowedOrigin.equalsIgnoreCase (origin))
    				return true;
    		}
    	}
    	
    	return false;
    }

    /**
     * Clearing matters because init appends to the existing list; without it, a second init would
     * keep the old entries.
     */
    public void destroy()
    {
        anyOriginAllowed = false;
        allowedOrigins.clear();
    }
}
