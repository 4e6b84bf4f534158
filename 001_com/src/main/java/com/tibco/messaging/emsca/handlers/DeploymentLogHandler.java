/*
 * GET-only access to a deployment's log files. The deployment name is validated and must exist as
 * a folder under the deployments folder, otherwise 404. With a serverName route parameter the
 * matching log file is returned as text/plain; without it the reply is a JSON object {"logs":
 * [...]} listing each .log file name in that folder minus its extension.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.Path;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.StreamUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DeploymentLogHandler extends BaseHandler {

	public DeploymentLogHandler(GUIServer server) {
		super(server);
	}

	@Override
	public void handleRoute(Route route, String userName,
			HttpServletRequest request, HttpServletResponse response,
			String expires) throws Exception {
		super.handleRoute(route, userName, request, response, expires);
		
		String name = route.getStringParam("name");
		// The name is checked before it is used as a child path of the deployments folder.
		isValidFileSystemResourceNameOrFail(name);
		
		File deploymentFolder = server.getDataManager().getDeploymentsFolder();
		File namedDeployment = new File(deploymentFolder, name);
		if (!namedDeployment.exists()) {
			throw new HttpException(HttpServletResponse.SC_NOT_FOUND, 
					MessageFormat.format("Deployment ''{0}'' was not found.", name));
		}
		
		//with a server name the contents of <servername>.log are returned,
		//otherwise the list of log files (json array of strings)
		if (route.containsParameter("serverName")) {
			String displayName = route.getStringParam("serverName");
			// The server name is validated the same way, since it also becomes part of a file
			// path.
			isValidFileSystemResourceNameOrFail(displayName);
			// A null result or a file that does not exist both give a plain 404.
			File log = server.getDataManager().calculateDeployedFile(name, new Path(displayName, "log"));
			if (log == null || ! log.exists()) {
				throw new HttpException(HttpServletResponse.SC_NOT_FOUND);
			}
			byte[] data;
			try {
				data = StreamUtilities.readFully(log);
			} catch (IOException ex) {
				String m = "Error reading {0}.";
				m = MessageFormat.format(m, log.getAbsolutePath());
				CentralAdminServer.logger.log(Level.SEVERE, m, ex);
				// The read failure is logged with the absolute path, then reported as a 500.
				throw toHttpException(ex);
			}
			HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, data, 
					"text/plain", null, null);
		} else {
			//no servername specifed means list the log files of the deployment as a json object	
			File []logFiles = namedDeployment.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					// Only names ending in ".log" pass, so each listed name has at least four
					// characters to strip below.
					return name.endsWith(".log");
				}
			});
			
			JSONObject logs = new JSONObject();
			JSONArray a = new JSONArray();
			logs.put("logs", a);
			
			for (File f : logFiles) {
				String fn = f.getName();
				int len = fn.length();
				// "ems1.log" has length 8, so substring(0, 4) gives "ems1".
				fn = fn.substring(0, len - 4); //4 = len(".log");
				a.add(fn);
			}
			// Passing null sends the object without selecting a sub-part by pointer.
			HttpResponseUtil.sendJsonResponse(response, logs, null);
		}
	}

	@Override
	public boolean acceptsRequestMethod(String method) {
		return "GET".equals(method);
	}
}
