package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.GUIServerConstants;
import com.tibco.messaging.emsca.Path;
import com.tibco.messaging.emsca.model.validation.ModelValidation;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.QueryString;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

/**
 * This is a validation endpoint allowing a client to obtain the 
 * validation status of a model.
 * <p>Query parameters:
 * <ul>
 * <li><code>urlfilter</code>: restrict the response to the issues of the element with the 
 * given url.  An empty or non-existent <code>urlfilter</code> results in <em>all</em> issues being returned.</li>
 * <li><code>includeEditorPath</code>: include the editor path; if the parameter exists (without a value),
 * editor paths are added to the JSON output, otherwise they aren't.</li>
 * </ul>
 * <p>A 404 is returned when the model can't be located.</p>
 */
public class ValidationHandler extends BaseHandler {

	public ValidationHandler(GUIServer server) {
		super(server);
	}
		
	@Override
	public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response, String expires) throws Exception {
		super.handleRoute(route, userName, request, response, expires);
		String name = route.getStringParam("name");
        // The name is checked before it is used to build the model path and, later, the editor
        // URL.
        isValidFileSystemResourceNameOrFail(name);
		
        Path path = new Path(name, GUIServerConstants.EMS_TYPES);
        DataFileManager dm = server.getDataManager();
        path = dm.calculateWorkingPath(path);
        File target = dm.getTargetFile(path, userName);
        // A missing model is answered with 404 before any read or validation is attempted.
        if (target == null || !target.exists()) {
        	throw new HttpException(404, MessageFormat.format("The model for ''{0}'' was not found.", name));
        }
		byte[] modelData = dm.readFile(path, userName);
		ValidationReport report = ModelValidation.validationReport(path.getConfigurationId(), modelData);
		QueryString qs = new QueryString(request);
		String urlfilter = qs.getParameter("urlfilter");
		// Only the parameter's presence counts, so "?includeEditorPath" with no value turns editor
		// paths on.
		boolean includeEditorPath = qs.containsParameter("includeEditorPath");
		JSONObject jo = report.toJSONObject(urlfilter, includeEditorPath);
		String jsonPointer = route.getStringParam("jsonpointer");
		
		if (includeEditorPath) {
    		URL requestURL = new URL(request.getRequestURL().toString());
    		URL baseURL = new URL(requestURL.getProtocol(), requestURL.getHost(), requestURL.getPort(), "/gui/ems/" + name);
    		String editorurl = baseURL.toExternalForm();
    		jo.put("editorurl", editorurl);
		}
        // Taken from the same file that was checked above. File.lastModified() yields 0 if the
        // file has vanished since then.
        Long lastModified = target.lastModified();
		HttpResponseUtil.sendJsonResponse(response, jo, jsonPointer, lastModified);
	}

	@Override
	public boolean acceptsRequestMethod(String method) {
		return "GET".equals(method);
	}
	
}
