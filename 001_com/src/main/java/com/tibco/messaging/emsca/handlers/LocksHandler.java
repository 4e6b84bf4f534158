/*
 * Lists lock markers on GET and releases locks on DELETE. A GET scans the working folder for file
 * names containing the lock marker and splits each .ems or .emsa name into an owner and a server
 * name. It returns them as a JSON object with a locks array, flagging the entries owned by the
 * caller. A DELETE needs edit rights and asks the data manager to unlock the caller's files, or
 * every lock when the all query parameter is present.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.QueryString;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Handles getting the collection of locks
 * 
 * Requests are keyed off the method of the request.
 * <pre>
 * GET to get the information about all of the locks.
 * DELETE to remove all of your locks
 * </pre>
 * 
 * Query String key:
 *    all - used with DELETE to unlock ALL locks.
 * 
 * HTTP Response Codes returned:
 * 
 * <pre>
 * GET
 * 
 *    200 Ok
 * 
 * DELETE
 * 
 *    200 Ok
 *    500 Internal error
 * </pre>
 */
public class LocksHandler extends BaseHandler {

    public LocksHandler(GUIServer server) {
        super(server);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response,
            String expires) throws Exception {
        super.handleRoute(route, userName, request, response, expires);
        String method = request.getMethod();

        if ("GET".equals(method)) {
            JSONObject retVal = new JSONObject();

            JSONArray locks = new JSONArray();
            retVal.put("locks", locks);

            CentralAdminServer centralAdminServer = server.getBackbone().getCentralAdminServer();
            GUIServer guiServer = centralAdminServer.getGUIServer();
            DataFileManager dm = guiServer.getDataManager();
            // The GUI server is reached through the central admin server here rather than the
            // handler's own server field, and its working folder is the one scanned.
            File wf = dm.getWorkingFolder();
            File[] datas = wf.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    return name.indexOf("__LCK__") != -1;
                }
            });

            final String lockMarker = "__LCK__"; // put this in for lock marker
            int prefixLen = lockMarker.length();
            // Names are parsed as owner, marker, server name and extension. For u1__LCK__srv1.ems
            // the marker sits at index 2, so the owner is u1. The text after index 9 is srv1.ems,
            // and cutting the four-character extension leaves srv1.
            for (File d : datas) {
                String name = d.getName();
                String ext = null;
                if (name.endsWith(".ems")) {
                    ext = ".ems";
                } else if (name.endsWith(".emsa")) {
                    ext = ".emsa";
                }
                // Marked files with any other extension are skipped and never appear in the list.
                if (ext != null) {
                    // indexOf finds the first marker, so a server name that itself contained the
                    // marker text would keep the later occurrence.
                    int lockPrefix = name.indexOf(lockMarker);
                    String lockOwner = name.substring(0, lockPrefix);
                    String serverName = name.substring(lockPrefix + prefixLen);
                    serverName = serverName.substring(0, serverName.length() - ext.length());
                    JSONObject o1 = new JSONObject();
                    o1.put("name", serverName);
                    o1.put("lockOwner", lockOwner);
                    o1.put("mylock", userName.equals(lockOwner));
                    locks.add(o1);
                }
            }
            HttpResponseUtil.sendJsonResponse(response, retVal, null);
        } else if ("DELETE".equals(method)) {
            // it's a delete so we have to own the change ability.
            userCanEditOrFail(userName);
            QueryString qs = new QueryString(request);
            // The second argument is true only when the query string has an all key; a false
            // result from the data manager becomes a 500.
            if (!server.getDataManager().unlockAll(userName, qs.containsParameter("all"))) {
                throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, MessageFormat.format(
                        "Failed to unlock all locked files for user ''{0}''", userName));
            }
            HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, "Unlocked All");
        }
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        return "GET".equals(method) || "DELETE".equals(method);
    }
}
