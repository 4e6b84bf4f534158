/*
 * Serves a data file to the GUI on GET. It validates the route's name parameter, maps the name to
 * a working path under the EMS types, reads that file with no user and replies 200 with the MIME
 * type the backbone picks for the path.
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
 * Use to send a data file for the EMSCA GUI, read without a user context.
 */
public class EMSCADataHandler extends BaseHandler {

    public EMSCADataHandler(GUIServer server) {
        super(server);
    }

    @Override
    public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response,
            String expires) throws Exception {
        super.handleRoute(route, userName, request, response, expires);

        String name = route.getStringParam("name");
        // Rejects a bad name before it is used to build a file path.
        isValidFileSystemResourceNameOrFail(name);

        DataFileManager dm = server.getDataManager();
        Path path = new Path(name, GUIServerConstants.EMS_TYPES);
        path = dm.calculateWorkingPath(path);

        // Passing null as the user reads the file without a user context, unlike the per-user read
        // in the other data handler.
        byte[] data = dm.readFile(path, null);
        String mimeType = server.getBackbone().getDataMimeType(path);
        HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, data, mimeType, null, null);
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        return "GET".equals(method);
    }
}
