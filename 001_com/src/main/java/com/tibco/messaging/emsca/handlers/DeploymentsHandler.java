/*
 * Handles the collection of deployments. GET fills a JSONObject with either all history or only
 * active deployments, optionally reloading from disk first, and sends it at the requested
 * jsonpointer, default "/", with the modification time the history returns. DELETE, for editing
 * users only, prunes history down to maxDeployments, by default the configured maximum, with the
 * "failed" flag passed along.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.History;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.QueryString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

public class DeploymentsHandler extends BaseHandler {
	
	public DeploymentsHandler(GUIServer server) {
		super(server);
	}
	
	@Override
	public void handleRoute(Route route, String userName,
			HttpServletRequest request, HttpServletResponse response,
			String expires) throws Exception {
		super.handleRoute(route, userName, request, response, expires);
		String method = request.getMethod();
		QueryString qs = new QueryString(request);
		History history = server.getDeploymentHistory();
		
		//get all deployments
		if ("GET".equals(method)) {
			JSONObject deployments = new JSONObject();
			
			if (qs.containsParameter("reload")) {
				//Enforce reload from disk.
				history.reloadFromDisk();
			}
			
			long lastModified;
			if (qs.containsParameter("active")) {
				// Both history calls fill the given object and return its modification time.
				lastModified = history.getActiveDeploymentAsJSON(deployments);
			} else {
				lastModified = history.getDeploymentHistoryAsJSON(deployments);
			}
			String jsonpointer = qs.getParameter("jsonpointer", "/");
			HttpResponseUtil.sendJsonResponse(response, deployments, jsonpointer, lastModified);
		}
		//delete deployments
		else if ("DELETE".equals(method)) {
			userCanEditOrFail(userName);
			boolean deleteFailed = qs.containsParameter("failed");

			int defaultMax = this.server.getBackbone().getCentralAdminServer()
					.getConfiguration().getMaxDeployments();

			// A non-numeric maxDeployments makes parseInt throw NumberFormatException out of this
			// method.
			int maxDeployments = Integer.parseInt(qs.getParameter("maxDeployments",
					String.valueOf(defaultMax)));
			// Nothing is written to the response in this branch.
			history.pruneDeployments(maxDeployments, deleteFailed);
		}
	}
	
	@Override
	public boolean acceptsRequestMethod(String method) {
		return "GET".equals(method) || "DELETE".equals(method);
	}
	
}
