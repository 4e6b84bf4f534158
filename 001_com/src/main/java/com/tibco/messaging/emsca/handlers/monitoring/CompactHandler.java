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

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles an EMS compact request.
 * <p>The route supplies the <code>server</code> and the store <code>name</code>;
 * the request must carry a <code>compact</code> query parameter.</p>
 * <p>The compact request is synchronous, so the response might take a while depending on 
 * the store size.  This handler will only use up to a certain time-limit before giving up.</p>
 */
public class CompactHandler extends BaseHandler {

	/**
	 * Time limit handed to compact. If the store is not fully compacted within it, the handler
	 * answers 408.
	 */
	static final long compactTimeout = 120;
	
	public CompactHandler(GUIServer server) {
		super(server);
	}

	@Override
	public void handleRoute(Route route, String userName, HttpServletRequest request,
			HttpServletResponse response, String expires) throws Exception {
		super.handleRoute(route, userName, request, response, expires);
		userCanEditOrFail(userName);
		// This local shadows the server field, which is why the connections are reached through
		// this.server below.
		String server = route.getStringParam("server");
		isValidFileSystemResourceNameOrFail(server);
		String storeName = route.getStringParam("name");
		QueryString qs = new QueryString(request);
		// Only the parameter's presence is checked; its value is ignored.
		if (!qs.containsParameter("compact")) {
			throw new HttpException(400, "The ''compact'' parameter is requested for compact requests.");
		}
		EmsConnection c = null;
		EmsConnections acf = this.server.getBackbone().getConnections();
		try {
			c = acf.createConnection(server, userName, 
					acf.getDeploymentListensFor(server));
			TibjmsAdmin admin = c.getTibjmsAdmin();
			boolean ok = admin.compact(storeName, compactTimeout);
			// An incomplete compaction is reported as 408 rather than as an error.
			int code = ok ? 200 : 408;
			String m = ok ? "Compacted store " + storeName + "." 
					: "The store " + storeName + " failed to fully compact.";
			HttpResponseUtil.sendResponse(response, code, m);
		} catch (Throwable ex) {
			String m = "Unable to compact store {0} because of an exception: {1}";
			m = MessageFormat.format(m, storeName, ex.getMessage());
			throw new HttpException(500, m, ex);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
		
	}

	@Override
	public boolean acceptsRequestMethod(String method) {
		return "POST".equals(method);
	}

}
