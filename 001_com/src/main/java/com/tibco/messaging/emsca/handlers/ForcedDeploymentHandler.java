/*
 * Starts a forced deployment on POST and then edits the stored record of the current deployment.
 * It validates the names, requires edit rights and refuses a name already in the history with 409.
 * It also fetches the current deployment's details before starting, answering 404 when they are
 * missing. When the deploy manager accepts the start, it holds the active deployment lock while it
 * removes the jsonModified marker from the named server's log entry and rewrites
 * deployment_info.json in the current deployment's folder.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.CommandResponse;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.History;
import com.tibco.messaging.emsca.HistoryEntry;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.QueryString;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Starts a forced deployment for a server whose deployment did not
 * complete, and clears the modification marker of that server in the
 * log of the current deployment.
 * 
 * Parameters:
 * 
 * <pre>
 *  name - this the name of the deployment
 *  currentDeploymentName - name of the current  deployment
 *  serverName - name of the server which has failed to deploy 
 * </pre>
 */
public class ForcedDeploymentHandler extends BaseHandler {

	public ForcedDeploymentHandler(GUIServer server) {
		super(server);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleRoute(Route route, String userName,
			HttpServletRequest request, HttpServletResponse response,
			String expires) throws Exception {
		super.handleRoute(route, userName, request, response, expires);

		String method = request.getMethod();

		History history = server.getDeploymentHistory();

		String name = route.getStringParam("name");
		isValidFileSystemResourceNameOrFail(name);
		QueryString qs = new QueryString(request);

		userCanEditOrFail(userName);

		// A non-null entry means the new deployment name is taken, so the request ends with 409
		// Conflict.
		HistoryEntry entry = history.getDeploymentHistoryEntry(name);
		if (entry != null) {
			throw new HttpException(HttpServletResponse.SC_CONFLICT,
					MessageFormat.format(
							"A deployment named ''{0}'' already exists.", name));
		}
		String myDeploymentName = null;
		if (route.containsParameter("currentDeploymentName")) {
			myDeploymentName = route.getStringParam("currentDeploymentName");
			isValidFileSystemResourceNameOrFail(myDeploymentName);
		}
		String displayName = null;		
		if (route.containsParameter("serverName")) {
			displayName = route.getStringParam("serverName");
		}
		
		

		// the current deployment is looked up before the forced one starts
		JSONObject info = history.getDetailedDeploymentHistory(myDeploymentName);
		// The details are read before startDeployment, so a bad current deployment name fails with
		// 404 without starting anything.
		if (info == null) {
			throw new HttpException(
					HttpServletResponse.SC_NOT_FOUND,
					MessageFormat.format(
							"Incorrect current deployment named ''{0}'' .",
							myDeploymentName));
		}

		CommandResponse resp = server.getDeployManager().startDeployment(name,
				userName, displayName);
		if (resp.isOK()) {
			
			
			// The lock is taken only after a successful start and is released in the finally block
			// even if the file write fails.
			server.getDeployManager().getActiveDeploymentLock().lock();
			try {
				
				  JSONArray deploymentLog = (JSONArray) info.get("deployment_log");
				  Iterator<JSONObject> i = deploymentLog.iterator();
				  while (i.hasNext()) {
				      JSONObject jj = i.next();
				      // Every log entry whose name equals the server name loses its jsonModified
				      // key; entries for other servers are left as they are.
				      if (jj.get("name").equals(displayName)) {
				    	  jj.remove("jsonModified");
				      }
				  }
				  info.remove("deployment_log");
				  info.put("deployment_log", deploymentLog);			  
				  File deploymentsFolder = this.server.getDataManager().getDeploymentsFolder();
				  FileWriter myDeploymentFile = null;
				  // The file is written only when the deployments folder exists; otherwise the
				  // writer stays null and the record is not saved.
				  if (deploymentsFolder.exists()) {
					    File dir = new File(deploymentsFolder, myDeploymentName);
					    String deploymentFileName = dir.getAbsolutePath() + "/" + "deployment_info.json";
						myDeploymentFile = new FileWriter(deploymentFileName.toString());
				  }
				  if (myDeploymentFile != null) {
				    try {
					    myDeploymentFile.write(info.toJSONString());
				      } catch (IOException e) { e.printStackTrace();
						throw e;
						} finally {
						 myDeploymentFile.close();
					   }
				   }
			} finally {
				server.getDeployManager().getActiveDeploymentLock().unlock();
			}
			
			/*
				Return a 202 to indicate it's not done but has been accepted
				for later processing work. */
			throw new HttpException(
					HttpServletResponse.SC_ACCEPTED,
					MessageFormat.format("Started deployment ''{0}''.", name));
		} else {
			// On a failed start, the first detail string of the command response becomes the 400
			// message.
			String detail = resp.getDetails()[0];
			throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, detail);
		}
	}

	@Override
	public boolean acceptsRequestMethod(String method) {
		return "POST".equals(method);
	}
}
