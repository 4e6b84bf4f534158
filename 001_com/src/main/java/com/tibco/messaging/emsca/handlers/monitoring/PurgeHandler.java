/*
 * Handles POST requests that purge a queue, topic or durable subscription on a named EMS server
 * through the TibjmsAdmin API. The Type fixed at construction picks which purge call runs. The
 * route supplies the server and the URL-encoded destination name, and the query must carry a
 * "purge" parameter. Each request opens its own admin connection and disconnects it in finally,
 * reporting success as a 200 text message and any failure as 500.
 */
package com.tibco.messaging.emsca.handlers.monitoring;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.handlers.BaseHandler;
import com.tibco.messaging.emsca.handlers.Route;
import com.tibco.messaging.emsca.internal.EmsConnection;
import com.tibco.messaging.emsca.internal.EmsConnections;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.QueryString;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import java.net.URLDecoder;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PurgeHandler extends BaseHandler {

	public static enum Type {
		QUEUE, TOPIC, DURABLE
	};

	/**
	 * Set once and checked non-null in the constructor, so the switch below always receives one of
	 * the three constants.
	 */
	private final PurgeHandler.Type type;
	
	public PurgeHandler(GUIServer server, Type type) {
		super(server);

		if (type == null) {
			throw new NullPointerException("Type cannot be null.");
		}
		this.type = type;
	}

	@Override
	public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response, String expires) throws Exception {
		super.handleRoute(route, userName, request, response, expires);

		userCanEditOrFail(userName);
		
		String server = route.getStringParam("server");
		isValidFileSystemResourceNameOrFail(server);

		// The name arrives URL-encoded in the route, so "my%20queue" becomes "my queue" before it
		// is checked and used.
		String name = URLDecoder.decode(route.getStringParam("name"), "UTF-8");
		if (name == null || name.isEmpty()) {
			throw new HttpException(400);
		}
	
		QueryString qs = new QueryString(request);
		// Only the presence of "purge" is checked; its value is not read.
		if (!qs.containsParameter("purge")) {
			throw new HttpException(400, "Request must contain ''purge'' parameter.");
		}
		
		EmsConnection c = null;
		EmsConnections acf = this.server.getBackbone().getConnections();

		try {
			c = acf.createConnection(server, userName, acf.getDeploymentListensFor(server));
			TibjmsAdmin admin = c.getTibjmsAdmin();
			
			switch (type) {
				case QUEUE:
					admin.purgeQueue(name);
					break;
				case TOPIC:
					admin.purgeTopic(name);
					break;
				case DURABLE:
					// For durables the name is resolved into a durable name and a client id, and
					// is then replaced by its display form for the reply text.
					DurableName durName = resolveDurableDisplayName(name, admin);
					admin.purgeDurable(durName.name, durName.clientID);
					name = displayName(durName.name, durName.clientID);
					break;
				default:
					break;
			}	

			String m = "Purged {0} {1}";
			// For example, QUEUE with name "orders" gives "Purged queue orders".
			m = MessageFormat.format(m, type.name().toLowerCase(), name);
			HttpResponseUtil.sendResponse(response, 200, m);
		}
		catch (Throwable ex) {
			// Every failure becomes a 500. Only admin API exceptions append their own message, as
			// in "Unable to purge queue orders: " followed by that message.
			String m = "Unable to purge {0} {1}";
			m = MessageFormat.format(m, type.name().toLowerCase(), name);
			if (ex instanceof TibjmsAdminException) {
				m += ": " + ex.getMessage();
			}
			throw new HttpException(500, m, ex);
		}
		finally  {
			if(c != null){
				c.disconnect();
			}
		}
	}

	@Override
	public boolean acceptsRequestMethod(String method) {
		return "POST".equals(method);
	}
}
