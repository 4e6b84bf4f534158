package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.GUIServerConstants;
import com.tibco.messaging.emsca.Path;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.internal.FileSystemResourceName;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.JSONPointer;
import com.tibco.messaging.emsca.util.JSONPrettyPrinter;
import com.tibco.messaging.emsca.util.QueryString;

import java.io.File;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Handles getting lock info, creating locks and unlocking
 * data files.
 *
 * Requests are keyed off the method of the request.
 * <pre>
 * GET to get the information about the file lock.
 * POST to create a lock
 * DELETE to remove a lock
 * </pre>
 *
 * <pre>
 * Query String key:
 *    take - move the lock from one user to another
 *    break - break the lock even if you're not the lock owner
 * </pre>
 * 
 * HTTP Response Codes returned:
 * 
 * <pre>
 * GET
 * 
 *    200 Ok
 *    400 Bad Path (invalid name)
 *    404 Resource not found, or not locked
 *    500 Internal error
 * 
 * POST with no query string
 * 
 *    201 Created
 *    400 Bad Request (invalid path)
 *    404 Resource not found
 *    423 Locked - resource is locked for deployment. User cannot take the lock
 *    500 Internal error
 * 
 * POST with ?break query string
 * 
 *    200 Ok
 *    404 Resource not found
 *    500 Internal error
 * 
 * POST with ?take query string
 * 
 *    200 Ok
 * 	  404 Resource not found
 * 	  423 Locked - resource is locked for deployment. User cannot take the lock
 *    500 Internal error
 * 
 * DELETE
 * 
 *    200 ok
 *    404 Resource not found
 * 	  500 Internal error
 * </pre>
 */
public class LockHandler extends BaseHandler {

    public LockHandler(GUIServer server) {
        super(server);
    }

    /**
     * Names failing FileSystemResourceName get a plain 400 before any dispatch. Methods other than
     * GET, POST and DELETE send no response here, so acceptsRequestMethod must keep them out.
     */
    @Override
    public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response,
            String expires) throws Exception {
        super.handleRoute(route, userName, request, response, expires);
        // now validate name
        String name = route.getStringParam("name");
        if (!FileSystemResourceName.isValidName(name)) {
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Bad Request");
        }

        String method = request.getMethod();

        if ("GET".equals(method)) {
            handleRead(route, userName, request, response);
        } else if ("POST".equals(method)) {
            handleCreate(route, userName, request, response);
        } else if ("DELETE".equals(method)) {
            handleDelete(route, userName, request, response);
        }
    }

    /**
     * Returns lockowner and mylock for a locked working file. A missing file and a missing lock
     * file each give 404.
     */
    private void handleRead(Route route, String userName, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String name = route.getStringParam("name");

        DataFileManager dm = server.getDataManager();
        Path path = new Path(name, GUIServerConstants.EMS_TYPES);
        path = dm.calculateWorkingPath(path);
        File wf = dm.calculateWorkingFile(path);
        if ((wf == null) || (!wf.exists())) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, MessageFormat.format("''{0}'' does not exist.", name));
        }
        JSONObject lockInfo = new JSONObject();
        File lf = dm.getLockFile(path);
        if ((lf == null) || (!lf.exists())) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, MessageFormat.format("''{0}'' is not locked.", name));
        }

        String mimeType = "application/json";
        String owner = dm.getLockOwner(path);
        lockInfo.put("lockowner", owner);
        lockInfo.put("mylock", dm.isUserLockOwner(path, userName));
        byte[] data = null;

        // The jsonpointer parameter is resolved against the lock info only, not the data file. For
        // example "lockowner" becomes "/lockowner" and returns the owner as text/plain. "mylock"
        // returns "true" or "false".
        String jsonPointer = route.getStringParam("jsonpointer");
        if (jsonPointer != null) {
            jsonPointer = "/" + jsonPointer;
            Object resolve = JSONPointer.resolve(jsonPointer, lockInfo);
            // A pointer that resolves to nothing, including a null owner, is answered with 404 and
            // logged.
            if (resolve == null) {
                data = null;
            } else if (resolve instanceof JSONObject || resolve instanceof JSONArray) {
                // Object and array results are sent pretty-printed as JSON. Any other value is
                // sent as plain text.
                data = JSONPrettyPrinter.prettyPrint(resolve).getBytes();
            } else {
                data = String.valueOf(resolve).getBytes();
                mimeType = "text/plain";
            }
            if (data == null) {
                String u = route.getMatchedRoute();
                String m = MessageFormat.format("Could not resolve ''{0}'' in the model.", u);
                CentralAdminServer.logger.warning(m);
                HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_NOT_FOUND, m);
            } else {
                HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, data, mimeType, null,
                        null);
            }
        } else {
            data = JSONPrettyPrinter.prettyPrint(lockInfo).getBytes();
            HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, data, "application/json", null,
                    null);
        }
    }

    /**
     * Edit permission is required. A false result from unlock gives 500, not a more specific
     * status.
     */
    private void handleDelete(Route route, String userName, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        userCanEditOrFail(userName);

        String name = route.getStringParam("name");
        isValidFileSystemResourceNameOrFail(name);

        DataFileManager dm = server.getDataManager();
        Path path = new Path(name, GUIServerConstants.EMS_TYPES);
        path = dm.calculateWorkingPath(path);
        File wf = dm.calculateWorkingFile(path);
        if ((wf == null) || (!wf.exists())) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, MessageFormat.format("''{0}'' does not exist.", name));
        }
        if (server.getDataManager().unlock(path, userName)) {
            HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK,
                    MessageFormat.format("Unlocked ''{0}''.", name));
            return;
        }
        throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, MessageFormat.format(
                "Unable to unlock ''{0}''.", name));
    }

    /**
     * Lock states, checked in this order: unlocked means it is locked for this user (201). Already
     * owned by the user gives 200. Held by EMSCA gives 423. Then break, then take, and otherwise
     * 423 naming the owner.
     */
    private void handleCreate(Route route, String userName, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        userCanEditOrFail(userName);

        String name = route.getStringParam("name");
        DataFileManager dm = server.getDataManager();
        Path path = new Path(name, GUIServerConstants.EMS_TYPES);
        path = dm.calculateWorkingPath(path);
        File wf = dm.calculateWorkingFile(path);
        if ((wf == null) || (!wf.exists())) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND,
                    MessageFormat.format("''{0}'' does not exist.", name));
        }

        String owner = server.getDataManager().getLockOwner(path);
        if (owner == null) {
            if (server.getDataManager().lock(path, userName)) {
                HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_CREATED,
                        MessageFormat.format("Locked ''{0}''.", name));
            } else {
                throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, MessageFormat.format(
                        "Unable to lock ''{0}''.", name));
            }
            return;
        }

        if (dm.isUserLockOwner(path, userName)) {
            HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK,
                    MessageFormat.format("''{0}'' is already locked by you.", name));
            return;
        }
        // user is not lock owner of this file.
        // OK - at this point we have to decide if this is a server lock or another
        // user lock.
        if (owner != null) {
            // Owners starting with "_emsca_" mark deployment locks. Neither break nor take can
            // override them.
            if (owner.startsWith("_emsca_")) {
                // this is an EMSCA lock so users will not be able to take it.
                throw new HttpException(423,
                        MessageFormat.format("''{0}'' is currently locked for deployment by EMSCA.", name));
            }
            if (dm.isUserLockOwner(path, userName)) {
                HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_CREATED,
                        MessageFormat.format("Locked ''{0}''.", name));
                return;
            }
            QueryString qs = new QueryString(request);
            // Break is checked before take, so a request carrying both breaks the lock.
            if (qs.containsParameter("break")) {
                if (server.getDataManager().breakLock(path, userName)) {
                    HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, "Broke lock for " + name);
                } else {
                    throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, MessageFormat.format(
                            "Unable to break the lock on ''{0}''.", name));
                }
                return;
            }
            if (qs.containsParameter("take")) {
                if (server.getDataManager().takeLock(path, userName)) {
                    HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK,
                            MessageFormat.format("Took lock for ''{0}''.", name));
                } else {
                    throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, MessageFormat.format(
                            "Unable to take the lock for ''{0}''.", name));
                }
                return;
            }
            throw new HttpException(423, MessageFormat.format("''{0}'' is locked by ''{1}''.",
                    name, owner));
        }
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        return "GET".equals(method) || "POST".equals(method) || "DELETE".equals(method);
    }
}
