/*
 * Returns the EMS server model for a data file on GET. The name is validated and resolved to a
 * working file, which must exist. The stored server entry for that name and user supplies the
 * listen URLs, and the server is then read again through those URLs. If the freshly read model
 * lists no listen URLs, the stored ones are copied in; deployment info is then updated and the
 * model is serialized as the response body.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.GUIServerConstants;
import com.tibco.messaging.emsca.Path;
import com.tibco.messaging.emsca.internal.ManagedServers;
import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

/**
 * Use to send the EMS server model of a data file back to GUI
 */
public class EMSDDataHandler extends BaseHandler {

    public EMSDDataHandler(GUIServer server) {
        super(server);
    }

 
    @SuppressWarnings("unchecked")
	@Override
    public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response,
            String expires) throws Exception {
        super.handleRoute(route, userName, request, response, expires);

        String displayName = route.getStringParam("name");
        isValidFileSystemResourceNameOrFail(displayName);

        DataFileManager dm = server.getDataManager();
        // so when we ask for data this is for a working file.
        Path path = new Path(displayName, GUIServerConstants.EMS_TYPES);

        path = dm.calculateWorkingPath(path);
        
        // Only the existence of the working file is checked here; a null or absent file yields 404
        // before any server lookup.
        File wf = dm.calculateWorkingFile(path);
        if ((wf == null) || (!wf.exists())) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, displayName + " was not found.");
        }

        String mimeType = server.getBackbone().getDataMimeType(path);
        ManagedServers servers = server.getBackbone().getManagedServers();
        JSONObject serverInfo = servers.getManagedServer(displayName, userName);
        if (serverInfo == null) {
            String m = MessageFormat.format("Unable to read server configuration for {0} and user {1}.", displayName,
                    userName);
            throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, m);
        }
        // This first model is built only to pull the listen URLs out of the stored entry; it is
        // replaced by the result of readServer below.
        EmsServerModel model = new EmsServerModel(serverInfo, displayName);
        List<String> urls = model.getEmscaListenURLs();
        model = servers.readServer(userName, displayName, urls, false);
        if (model != null) {
            List<String> caListens = model.getEmscaListens();
            // When the read model has no listen entries, every URL from the stored entry is added,
            // so the reply still carries them.
            if (caListens.size() == 0) {
                for (String u : urls) {
                    model.addEmscaListenURLs(u);
                }
            }
            model.updateDeploymentInfo();
            byte[] data = model.toByteArray();
            HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, data, mimeType, null, null);
        } else {
            throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    MessageFormat.format("Unable to read the configuration of {0}.", displayName));
        }
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        return "GET".equals(method);
    }
}
