/*
 * Reads and changes the client trace settings of a named EMS server over an admin connection, for
 * users with edit rights. GET reads the server info and turns the numeric target and filter-type
 * codes into enum names by their position. PUT parses the JSON body into those enums, turns their
 * ordinals back into shorts, and updates the server. Each request opens its own connection and
 * disconnects it in a finally block, even when the call fails.
 */
package com.tibco.messaging.emsca.handlers.monitoring;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.handlers.BaseHandler;
import com.tibco.messaging.emsca.handlers.Route;
import com.tibco.messaging.emsca.internal.EmsConnection;
import com.tibco.messaging.emsca.internal.EmsConnections;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

/**
 * Allows configuring the client trace feature in EMS.  The client trace uses
 * the following parameters:
 * <ul>
 * <li>target: the trace target (<code>NONE</code>, <code>STDOUT</code> or
 * <code>STDERR</code>); no client information is traced for <code>NONE</code></li>
 * <li>filterType: the filter type for client information, ignored if the
 * target is <code>NONE</code></li>
 * <li>filter: the filter value for client information, ignored if the
 * target is <code>NONE</code></li>
 * </ul>
 * 
 * <p>This handler accepts <code>GET</code> and <code>PUT</code> requests.</p>
 * 
 * <p>A <code>GET</code> request response will include <code>target</code>,
 * <code>filterType</code> and <code>filter</code> keys.</p>
 * 
 * <p>A <code>PUT</code> request must contain a <code>target</code> key and,
 * unless the target is <code>NONE</code>, <code>filterType</code> and
 * <code>filter</code> keys.</p>
 *
 */
public class ClientTraceHandler extends BaseHandler {
	
	/**
	 * The order of these constants matters: a constant's ordinal is the target code written to the
	 * server, and the code read back is used as an index into the constants.
	 */
	public enum Target {
		NONE,
		STDOUT,
		STDERR
	}
	/**
	 * Ordinal positions are mapped to the server's filter-type codes in the same way as for
	 * Target, so reordering these constants changes the mapping.
	 */
	public enum FilterType {
		NONE,
		USER,
		CLIENTID,
		CONNID
	}

	public ClientTraceHandler(GUIServer server) {
		super(server);
	}

	@Override
	public void handleRoute(Route route, String userName, HttpServletRequest request,
			HttpServletResponse response, String expires) throws Exception {
		super.handleRoute(route, userName, request, response, expires);
		// Edit rights are needed for reads as well as writes.
		userCanEditOrFail(userName);
		String method = request.getMethod();
		// Only GET and PUT are dispatched. Any other method returns here without writing a
		// response.
		if ("GET".equals(method)) {
			handleGet(route, userName, request, response, expires);
		} else if ("PUT".equals(method)) {
			handlePut(route, userName, request, response, expires);
		}
	}
	
	private void handleGet(Route route, String userName, HttpServletRequest request,
			HttpServletResponse response, String expires) throws Exception {
		String name = route.getStringParam("name");
		isValidFileSystemResourceNameOrFail(name);
		EmsConnections acf = server.getBackbone().getConnections();
		EmsConnection c = null;
		try {
			c = acf.createConnection(name, userName, 
					acf.getDeploymentListensFor(name));
			TibjmsAdmin admin = c.getTibjmsAdmin();
			ServerInfo info = admin.getInfo();
			JSONObject jo = new JSONObject();
			List<Target> targets = Arrays.asList(Target.values());
			List<FilterType> types = Arrays.asList(FilterType.values());
			// A target code of 1 maps to targets.get(1), which is STDOUT. A code outside 0–2
			// throws, and the catch below turns that into a 502.
			jo.put("target", targets.get(info.getClientTraceTarget()).name());
			jo.put("filterType", types.get(info.getClientTraceFilterType()).name());
			jo.put("filter", info.getClientTraceFilterValue());
			HttpResponseUtil.sendJsonResponse(response, jo, null);
		} catch (Throwable ex) {
			// Every failure is reported as a 502, including an out-of-range code.
			throw new HttpException(502, MessageFormat.format("Unable to obtain client trace information for {0}.", name), ex);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}		
	}

	/**
	 * The int goes through its decimal string, so 2 becomes "2" and then (short) 2. A value
	 * outside the short range would throw NumberFormatException.
	 */
	private short toShort(int value) {
		return Short.parseShort(String.valueOf(value));
	}
	
	private void handlePut(Route route, String userName, HttpServletRequest request,
			HttpServletResponse response, String expires) throws Exception {
		String name = route.getStringParam("name");
		isValidFileSystemResourceNameOrFail(name);
		JSONObject input = readJsonInput(request);
		if (input == null) {
			throw new HttpException(400, "Request is missing expected JSON input.");
		}
		Target target;
		try {
			// A missing target gives valueOf(null), which throws NullPointerException. A wrong
			// name such as "stdout" fails the case-sensitive match. Both end up as a 400.
			target = Target.valueOf((String) input.get("target"));
		} catch (NullPointerException | IllegalArgumentException e) {
			throw new HttpException(400, "Missing or unknown target.");
		}
		FilterType filterType = null;
		Object filterValue = null;
		if (target != Target.NONE) {
			// The filter type and the raw filter value are read only when tracing is being
			// enabled. For NONE they stay null.
			filterType = FilterType.valueOf((String) input.get("filterType"));
			filterValue = input.get("filter");
		}
		EmsConnections acf = server.getBackbone().getConnections();
		EmsConnection c = null;
		try {
			c = acf.createConnection(name, userName, acf.getDeploymentListensFor(name));
			TibjmsAdmin admin = c.getTibjmsAdmin();
			// Autosave is turned off on this admin connection before the server info is changed.
			admin.setAutoSave(false);
			ServerInfo info = admin.getInfo();
			if (target == Target.NONE) {
				info.disableClientTracing();
				admin.updateServer(info);
				HttpResponseUtil.sendResponse(response, 200, MessageFormat.format("Client tracing disabled for {0}.", name));
			} else {
				// With target STDERR and filterType USER, this call receives the codes 2 and 1.
				info.enableClientTracing(toShort(target.ordinal()), toShort(filterType.ordinal()), filterValue);
				admin.updateServer(info);
				HttpResponseUtil.sendResponse(response, 200, MessageFormat.format("Client tracing enabled for {0}.", name));
			}
		} catch (TibjmsAdminException ex) {
			// Only admin API failures become a 502 here. Other exceptions propagate unchanged.
			throw new HttpException(502, MessageFormat.format("Unable to update the client tracing for {0}.", name), ex);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/**
	 * Checks v against the filter type: NONE requires no value, CONNID must parse as a long ("42"
	 * gives 42L, "abc" gives 400), and USER or CLIENTID need a non-null value. Every rejection is
	 * a 400.
	 */
	private Object parseFilterValue(FilterType filterType, String v) throws Exception {
		Object retVal = null;
		try {
			switch (filterType) {
			case NONE:
				if (v != null) {
					throw new HttpException(400, "Bad Request");
				}
				break;
			case CONNID:
				retVal = Long.parseLong(v);
				break;
			case USER:
			case CLIENTID:
				if (v == null) {
					throw new HttpException(400, "Bad Request");
				}
				break;
			}
			return retVal;
		} catch (NumberFormatException ex) {
			throw new HttpException(400, "Bad Request");
		}
	}
	
	@Override
	public boolean acceptsRequestMethod(String method) {
		// The method list here matches the two methods that handleRoute dispatches.
		return "GET".equals(method) || "PUT".equals(method);
	}

}
