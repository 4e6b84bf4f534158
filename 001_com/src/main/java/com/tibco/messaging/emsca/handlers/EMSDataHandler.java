/*
 * Sends back the working copy of a named data file as read for the requesting user. The name is
 * validated, mapped to a working path under the EMS types and read through the data manager with
 * the user name. The file is returned with status 200 and the backbone's MIME type for that path.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.GUIServerConstants;
import com.tibco.messaging.emsca.Path;
import com.tibco.messaging.emsca.util.HttpResponseUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Accepts GET, POST, PUT, and DELETE for data files; each request
 * reads the working data file for the user and sends it back.
 */
public class EMSDataHandler extends BaseHandler {

    public EMSDataHandler(GUIServer server) {
        super(server);
    }

    @Override
    public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response,
            String expires) throws Exception {
        super.handleRoute(route, userName, request, response, expires);

        String name = route.getStringParam("name");
        isValidFileSystemResourceNameOrFail(name);

        DataFileManager dm = server.getDataManager();
        Path path = new Path(name, GUIServerConstants.EMS_TYPES);
        path = dm.calculateWorkingPath(path);

        // The user name is passed here, so the read is done in that user's context; the request
        // method plays no part in what is returned.
        byte[] data = server.getDataManager().readFile(path, userName);
        String mimeType = server.getBackbone().getDataMimeType(path);
        HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, data, mimeType, null, null);
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        return "GET".equals(method) || "POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method);
    }
}
