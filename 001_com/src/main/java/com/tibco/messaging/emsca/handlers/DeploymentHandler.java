/*
 * Serves one named deployment. After the inherited method check and name validation, GET returns
 * the deployment's detailed history JSON, DELETE removes it through the deploy manager, and POST
 * starts a new deployment or, with a "redeploy" query parameter, reruns an existing one. DELETE
 * and POST require an editing user. Not-found, conflict and failure cases, and also a started
 * POST, end by throwing an HttpException carrying the status.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.CommandResponse;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.History;
import com.tibco.messaging.emsca.HistoryEntry;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.QueryString;
import com.tibco.messaging.emsca.util.UtcDateFormatter;

import java.text.MessageFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

public class DeploymentHandler extends BaseHandler {
		
	public DeploymentHandler(GUIServer server) {
		super(server);
	}
	
	@Override
	public void handleRoute(Route route, String userName,
			HttpServletRequest request, HttpServletResponse response,
			String expires) throws Exception {
		// Runs first, so a disallowed method gets 405 before the name is even checked.
		super.handleRoute(route, userName, request, response, expires);
		String method = request.getMethod();
		History history = server.getDeploymentHistory();
		
		String name = route.getStringParam("name");
		
		isValidFileSystemResourceNameOrFail(name);
		
		QueryString qs = new QueryString(request);
		//get deployment information
		if ("GET".equals(method)) {
			// With "reload" in the query, history is refreshed from disk before being read.
			if (qs.containsParameter("reload")) {
				history.reloadFromDisk();
			}
			JSONObject info = history.getDetailedDeploymentHistory(name);
			
			if (info == null) {
				throw new HttpException(
						HttpServletResponse.SC_NOT_FOUND, 
						MessageFormat.format("The deployment name ''{0}'' was not found.", name));
			}
			
			//Last modified time stamp is when the deployment finished.
			String jsonpointer = route.getStringParam("jsonpointer");
			// A missing pointer selects the whole document.
			if (jsonpointer == null) jsonpointer = "/";
			
			// The last_deployed_on string is turned into milliseconds and passed as the
			// modification time of the reply.
			Date date = UtcDateFormatter.parseUtcDateString((String)info.get("last_deployed_on"));
			HttpResponseUtil.sendJsonResponse(response, info, jsonpointer, date.getTime());
					
		} else if ("DELETE".equals(method)) {
			userCanEditOrFail(userName);
			// Checking history first turns an unknown name into a 404 rather than a deploy manager
			// failure.
			HistoryEntry entry = history.getDeploymentHistoryEntry(name);
			if (entry == null) {
				throw new HttpException(
						HttpServletResponse.SC_NOT_FOUND, 
						MessageFormat.format("The deployment name ''{0}'' was not found.", name));
			}
			CommandResponse r = server.getDeployManager().deleteDeployment(userName, name);
			if (r.isOK()) {
				HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, 
						MessageFormat.format("Deleted deployment ''{0}''.", name));
			} else {
				// Only the first detail string of the failed response becomes the error message.
				throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						r.getDetails()[0]);
			}
		} 
		//post means start a deployment
		else if ("POST".equals(method)) {			
			userCanEditOrFail(userName);
			HistoryEntry entry = history.getDeploymentHistoryEntry(name);
			// With "redeploy" the name must already exist; without it the name must be new,
			// otherwise 409 Conflict.
			if (qs.containsParameter("redeploy")) {
				//http post with param "redeploy" - redeploy 
				if (entry == null) {
					throw new HttpException(
							HttpServletResponse.SC_NOT_FOUND, 
							MessageFormat.format("The deployment name ''{0}'' was not found.", name));
				}
				CommandResponse resp = server.getDeployManager().rerunDeployment(userName, name);
				if (resp.isOK()) {
					// A started redeployment is reported by throwing with 202 Accepted rather than
					// by writing the response here.
					throw new HttpException(HttpServletResponse.SC_ACCEPTED, 
							MessageFormat.format("Started redeployment ''{0}''.", name));
				} else {
					String detail = resp.getDetails()[0];
					throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, detail);
				}
			} else {
				//http post without param "redeploy" means need a new deployment with no conflicting name
				if (entry != null) {
					throw new HttpException(
							HttpServletResponse.SC_CONFLICT, 
							MessageFormat.format("A deployment named ''{0}'' already exists.", name));
				}
				// The third argument is passed as null.
				CommandResponse resp = server.getDeployManager().startDeployment(name, userName, null);
				if (resp.isOK()) {
					throw new HttpException(HttpServletResponse.SC_ACCEPTED,
							MessageFormat.format("Started deployment ''{0}''.", name));
				} else {
					String detail = resp.getDetails()[0];
					throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, detail);
				}
			}
		}
	}
	
	@Override
	public boolean acceptsRequestMethod(String method) {
		return "GET".equals(method) || "DELETE".equals(method) ||
				"POST".equals(method);
	}
	
}
