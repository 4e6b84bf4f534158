/*
 * Base for route handlers, holding the GUIServer and providing shared guards that each throw an
 * HttpException with a specific status: 405 for a method the subclass does not accept, 400 for a
 * bad resource name, 403 for a read-only user. Subclasses override handleRoute and call it first
 * so the method check runs before their own work. Other failures pass through toHttpException,
 * which keeps HttpExceptions as they are and wraps everything else as 500. It also reads request
 * bodies and maps durable display names back to their name and client ID through TibjmsAdmin.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.internal.FileSystemResourceName;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.StreamUtilities;
import com.tibco.tibjms.admin.DurableInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public abstract class BaseHandler implements RouteHandler {

	protected GUIServer server;
	
	public BaseHandler(GUIServer server) {
		super();
		this.server = server;
	}

	/**
	 * Inner, non-static class, so each instance belongs to an enclosing handler; both fields start
	 * as empty strings.
	 */
	public class DurableName {
		public String name = "";
		public String clientID = "";
		
		public DurableName(String n, String c) {
			name = n;
			clientID = c;
		}
	}
	
	/**
	 * Client "c1" and durable "d1" give "c1:d1"; a null or empty client ID gives just "d1".
	 */
	public String displayName(String durableName, String clientId) {
		if( clientId != null && !clientId.equals("")) {
			return clientId +":"+ durableName;
		}
		else {
			return durableName;
		}
	}
	
	/**
	 * Scans every durable the admin reports and returns the first whose display name equals dName,
	 * so a durable named "c1:d1" without a client and durable "d1" of client "c1" both match
	 * "c1:d1", and array order decides.
	 */
	public DurableName resolveDurableDisplayName(final String dName,
			TibjmsAdmin admin) throws TibjmsAdminException {
		DurableName out = new DurableName("","");
		try {
			DurableInfo[] durables = admin.getDurables();
			for (int i = 0; i < durables.length; i++) {
				if (dName.equals(displayName(durables[i].getDurableName(),
						durables[i].getClientID()))) {
					out.clientID = durables[i].getClientID();
					out.name = durables[i].getDurableName();
					return out;
				}
			}
		} catch (TibjmsAdminException e) {
			// an admin failure yields an empty name
			return out;
		}
		// No match also yields a DurableName with both fields empty.
		return out;
	}
	
	public abstract boolean acceptsRequestMethod(String requestMethod);
	
	@Override
	public void handleRoute(Route route, String userName,
			HttpServletRequest request, HttpServletResponse response,
			String expires) throws Exception {
		handlesRequestMethodOrFail(request);
	}

	protected void handlesRequestMethodOrFail(HttpServletRequest request) 
			throws HttpException {
		String method = request.getMethod();
		if (!acceptsRequestMethod(method)) {
			String m = "Method {0} is not allowed for {1}.";
			m = MessageFormat.format(m, method, request.getPathInfo());
			throw new HttpException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, m);
		}
	}
	
	protected void isValidFileSystemResourceNameOrFail(String name) 
			throws HttpException {
		// Null and empty names are rejected before isValidName is consulted.
		if (name == null || name.length() == 0 || !FileSystemResourceName.isValidName(name)) {
			throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Bad resource name.");
		}
	}
	
	protected void userCanEditOrFail(String userName) throws HttpException {
		if (server.isReadOnly(userName)) {
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN, 
					"Server is read-only"); 
		}
	}
	
	protected HttpException toHttpException(Throwable ex) {
		if (ex instanceof HttpException) {
			return (HttpException)ex;
		}
		// The reason carries the original message and the cause keeps the stack trace.
		HttpException hex = new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error.");
		hex.setReason(ex.getMessage());
		hex.initCause(ex);
		return hex;
	}
	
	protected byte[] readInput(HttpServletRequest request) throws HttpException {
		try {
			return StreamUtilities.readFully(request.getInputStream());
		} catch (Exception ex) {
			throw toHttpException(ex);
		}
	}
	
	protected JSONObject readJsonInput(HttpServletRequest request) throws HttpException{
		try {
			byte []data = StreamUtilities.readFully(request.getInputStream());
			// This 400 is caught just below and comes back unchanged from toHttpException, so it
			// keeps its status.
			if (data == null || data.length <= 0) {
				throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, 
						"Request expected JSON input.");
			}
			String json = new String(data, "UTF-8");
			// A top-level JSON array makes this cast throw, which becomes a 500.
			return (JSONObject) JSONValue.parse(json);
		} catch (Exception ex) {
			throw toHttpException(ex);
		}
	}
	
	protected boolean isPost(HttpServletRequest request) {
		return "POST".equals(request.getMethod());
	}
	
	protected boolean isGet(HttpServletRequest request) {
		return "GET".equals(request.getMethod());
	}
	
	protected boolean isPut(HttpServletRequest request) {
		return "PUT".equals(request.getMethod());
	}
	
}
