/*
 * Serves requests on one managed EMS server configuration and picks the action from the HTTP
 * method: GET reads the stored JSON, PUT replaces it, DELETE removes its file, and POST creates,
 * duplicates, renames or refreshes it according to which query parameters are present. Each action
 * validates the {name} route parameter as a file-system resource name. It then resolves the name
 * through DataFileManager to a working Path whose configuration type is "ems" for a plain server
 * or "emsa" for an appliance, and checks locks before touching any file. Failures are thrown as
 * HttpException with a status code, with 423 used for locks held by others, and successes are
 * written through HttpResponseUtil. Refresh also reads the live server through ManagedServers and
 * can rewrite a deployment's deployment_info.json while holding the active deployment lock.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.GUIServerConstants;
import com.tibco.messaging.emsca.History;
import com.tibco.messaging.emsca.Path;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.internal.ManagedServers;
import com.tibco.messaging.emsca.model.EmsModelTransformations;
import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.EmsServerUrl;
import com.tibco.messaging.emsca.util.GMTDateFormatter;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.QueryString;
import com.tibco.tibjms.TibjmsxURL;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ServerHandler extends BaseHandler {

    public ServerHandler(GUIServer server) {
        super(server);
    }

    @Override
    public void handleRoute(Route route, String userName, 
                            HttpServletRequest request,
                            HttpServletResponse response, 
                            String expires) 
        throws Exception {

        super.handleRoute(route, userName, request, response, expires);

        // The {name} parameter can be empty or an EMS base server name
        String name = route.getStringParam("name");
        // The name is validated once here for every method, before dispatch; handleRead and
        // handleUpdate rely on this check because they read the same parameter without validating
        // it again.
        isValidFileSystemResourceNameOrFail(name);
        
        String method = request.getMethod();
        // The four branches match the four methods listed in acceptsRequestMethod at the end of
        // this class.
        if ("GET".equals(method)) {

            handleRead(route, userName, request, response);

        } else if ("POST".equals(method)) {

            // POST method supports creating, duplicating, renaming and refreshing servers
            String jsonpointer = route.getStringParam("jsonpointer");

            // forbid combining a POST url with a jsonpointer
            if (jsonpointer != null) {
                // A POST acts on a whole configuration file, so a pointer into the document is
                // rejected with 400 before any query parameter is looked at.
                throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
                        "jsonpointer in POST requests is not supported.");
            }

            QueryString qs = new QueryString(request);
            // With no query parameters no operation can be chosen, so the request fails here with
            // its own 400 message instead of reaching the final check below.
            if (qs.isEmpty()) {
                throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
                        "POST request requires parameters.");
            }

            // Create a new Server Configuration
            //   POST server?protocol=<protocol>&host=<host>&port=<port>
            boolean isCreate = qs.containsParameter("protocol") 
                || qs.containsParameter("host") 
                || qs.containsParameter("port");

            // Any one of protocol, host or port selects create; handleCreate builds the URL from
            // whichever of the three are present.
            if (isCreate) {
                try {
                    handleCreate(route, userName, request, response, qs);
                } catch (JMSException ex) {
                    // In MessageFormat a doubled single quote prints one literal quote, so a cause
                    // text X yields "Unable to add srv1 because: 'X'. Please check your server
                    // logs." for the name srv1.
                    String m = "Unable to add " + name + " because: ''{0}''. Please check your server logs. ";
                    String cause = ex.getMessage();
                    // A JMSException can carry no message; the fallback keeps the sentence
                    // readable instead of printing null.
                    if (cause == null)
                        cause = "an exception";

                    m = MessageFormat.format(m, cause);
                    // The JMSException is kept as the cause of the 500 so that the underlying
                    // error is still available to whoever handles the HttpException.
                    throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, m, ex);
                }
            }

            // Duplicate a Server Configuration
            //   POST server?duplicate=<newname>
            boolean isDuplicate = qs.containsParameter("duplicate");
            // These checks are separate ifs, not else-ifs, so a query string that carries several
            // operation names runs each matching handler in the order create, duplicate, rename,
            // refresh.
            if (isDuplicate) {
                handleDuplicate(route, userName, request, response, qs);
            }

            // Rename a Server Configuration
            //   POST server?rename=<newname>
            boolean isRename = qs.containsParameter("rename");
            if (isRename) {
                handleRename(route, userName, request, response, qs);
            }

            // Refresh a Server Configuration
            //   POST server?refresh
            boolean isRefresh = qs.containsParameter("refresh");
            if (isRefresh) {
                handleRefresh(route, userName, request, response);
            }

            // Reached with 400 only when the query string had parameters but none of the four
            // recognized names, for example POST server?foo=1.
            if (!isCreate && !isDuplicate && !isRefresh && !isRename) {
                throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, 
                        "POST request doesn't contain any recognized parameters.");
            }

        } else if ("PUT".equals(method)) {

            // PUT method supports editing an existing Server Configuration
            handleUpdate(route, userName, request, response);

        } else if ("DELETE".equals(method)) {

            // DELETE method supports deleting an existing Server Configuration
            String jsonpointer = route.getStringParam("jsonpointer");

            // forbid combining a DELETE url with a jsonpointer
            if (jsonpointer != null) {
                throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
                        "jsonpointer in DELETE requests is not supported.");
            }

            // Any lock on the configuration is checked inside handleDelete, which answers 409
            // instead of deleting.
            handleDelete(route, userName, request, response);
        }
    }

    /**
     * POST server?refresh
     */
    private void handleRefresh(Route route,
                               String userName, 
                               HttpServletRequest request, 
                               HttpServletResponse response)
        throws Exception {
        
        // Edit rights are required because refresh rewrites the stored configuration file.
        userCanEditOrFail(userName);

        String displayName = route.getStringParam("name");
        isValidFileSystemResourceNameOrFail(displayName);

        DataFileManager dm = server.getDataManager();

        // calculateWorkingPath turns the name and the set of EMS types into the path of the stored
        // configuration; its configuration type is compared with "ems" further down to decide on
        // an appliance migration.
        Path path = new Path(displayName, GUIServerConstants.EMS_TYPES);
        path = dm.calculateWorkingPath(path);
        
        File wf = dm.calculateWorkingFile(path);
        if (wf == null || !wf.exists()) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND,
                                    displayName + " was not found.");
        }
        
        // A lock held by another user stops the refresh with 423; a lock held by the caller is
        // allowed and makes the final save go to the lock file.
        String owner = server.getDataManager().getLockOwner(path);
        if (owner != null && !owner.equals(userName)) {
            throw new HttpException(423, displayName + " is locked by " + owner + ".");
        }

        ManagedServers servers = server.getBackbone().getManagedServers();

        // The stored managed-server entry is read for this user only to obtain its listen URLs,
        // which readServer then uses to reach the live server.
        JSONObject serverInfo = servers.getManagedServer(displayName, userName);
        if (serverInfo == null) {
            String m = MessageFormat.format("Unable to read server configuration for {0} and user {1}.",
                                            displayName, userName);
            throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                    m);
        }

        EmsServerModel model = new EmsServerModel(serverInfo, displayName);
        List<String> urls = model.getEmscaListenURLs();

        // The model returned by readServer replaces the one built from the stored entry; when it
        // returns null nothing below runs and the method returns without saving.
        model = servers.readServer(userName, displayName, urls);
        if (model != null) {
            
            // Adjust the listens.
            List<String> caListens = model.getEmscaListens();
            if (caListens.size() == 0) {
                // The listens were empty.  Use the Managed Server URLs,
                // so that the listens are filled in.
                for (String u : urls) {
                    model.addEmscaListenURLs(u);
                }
            }

            // Update deployment information
            model.updateDeploymentInfo();

            // The bytes are taken after the listen and deployment-info updates; the appliance and
            // deployment steps below only change where the bytes are saved, not their content.
            byte[] data = model.toByteArray();
            
            // Decide whether this is an Appliance configuration or server
            // configuration. The configuration type of a refreshed
            // configuration needs to be ems or emsa depending on the contents
            // of this file. Note that the configuration type of
            // an Appliance configuration is "emsa", and the configuration
            // type of a simple configuration is "ems".

            String configurationType = path.getConfigurationType();
            // Only the ems-to-emsa direction is migrated: an appliance stored as emsa, or a plain
            // server stored under either type, keeps its current path.
            if (model.isAppliance() && "ems".equals(configurationType)) {
                Path appPath = new Path(displayName, "emsa");
                File appWf = dm.calculateWorkingFile(appPath);
                File lockFile = dm.getLockFile(path);
                // While the ems configuration has a lock file the migration is refused with 409
                // and nothing is saved, so the caller must refresh it while it is unlocked.
                if (lockFile != null && lockFile.exists()) {
                    String m = "The configuration ''{0}'' is an appliance configuration. Please refresh the unlocked configuration prior to editing to upgrade it.";
                    m = MessageFormat.format(m, displayName);
                    HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_CONFLICT, m);
                    return;
                } else {
                    CentralAdminServer.logger.log(Level.INFO, MessageFormat.format("Migrated {0} to be an appliance configuration.", displayName));
                    // The working file is moved to the emsa name and path is switched to match, so
                    // every save below writes the appliance file.
                    wf.renameTo(appWf);
                    path = appPath;
                }
            }

            // Update Current Deployment if specified
            String myDeploymentName = null;
            // currentDeploymentName is optional; when it is given, the matching entry in that
            // deployment's record is also updated.
            if (route.containsParameter("currentDeploymentName")) {
                myDeploymentName = route.getStringParam("currentDeploymentName");

                // A null name, or a name such as "../x" that resolves outside the deployments
                // folder, is rejected with 400 before the deployment history is consulted.
                if (myDeploymentName == null
                        || !isInsideFolder(server.getDataManager().getDeploymentsFolder(),
                                           new File(server.getDataManager().getDeploymentsFolder(), myDeploymentName))) {
                    throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
                                            MessageFormat.format("Incorrect current deployment named ''{0}'' .",
                                                                 myDeploymentName));
                }

                // The deployment lock is taken only after the name checks; the finally block below
                // releases it on every path, including the 404 and write errors thrown inside.
                History history = server.getDeploymentHistory();

                // Need to guarantee that the deployment is complete,
                // so that the deployment_info.json file can be updated
                // with the refresh information
                server.getDeployManager().getActiveDeploymentLock().lock();
                try {
                    JSONObject info = history.getDetailedDeploymentHistory(myDeploymentName);
                    if (info == null) {
                        throw new HttpException(HttpServletResponse.SC_NOT_FOUND,
                                                MessageFormat.format("Incorrect current deployment named ''{0}'' .",
                                                                     myDeploymentName));
                    }

                    // Remove jsonModified from deployment log
                    JSONArray deploymentLog = (JSONArray) info.get("deployment_log");
                    // Only log entries whose name equals this configuration lose their
                    // jsonModified flag; entries for other servers are left as they are.
                    for (Iterator<JSONObject> i = deploymentLog.iterator(); i.hasNext();) {
                        JSONObject jj = i.next();
                        if (jj.get("name").equals(displayName)) {
                            jj.remove("jsonModified");
                        }
                    }
                    // The same array object, now edited in place, is removed and put back under
                    // the same key.
                    info.remove("deployment_log");
                    info.put("deployment_log",  deploymentLog);

                    File deploymentsFolder = server.getDataManager().getDeploymentsFolder();
                    FileWriter myDeploymentFile = null;

                    // When the deployments folder does not exist, no file is written but the lock
                    // is still released and the refresh carries on.
                    if (deploymentsFolder.exists()) {
                        
                        File dir = new File(deploymentsFolder, myDeploymentName);
                        // Repeats the containment test on the folder actually written to, so
                        // deployment_info.json is only created inside the deployments folder.
                        if (!isInsideFolder(deploymentsFolder, dir)) {
                            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
                                                    MessageFormat.format("Incorrect current deployment named ''{0}'' .",
                                                                         myDeploymentName));
                        }
                        String deploymentFileName = dir.getAbsolutePath() + "/" + "deployment_info.json";
                        // FileWriter truncates any existing deployment_info.json, so the file ends
                        // up holding exactly the updated info object.
                        myDeploymentFile = new FileWriter(deploymentFileName.toString());
                    }
                    
                    if (myDeploymentFile != null) {
                        try {
                            myDeploymentFile.write(info.toJSONString());
                        }
                        catch (IOException e) {
                            // The trace is printed and the same IOException is rethrown; the
                            // finally block still closes the writer.
                            e.printStackTrace();
                            throw e;
                        }
                        finally {
                            myDeploymentFile.close();
                        }
                    }
                } finally {
                    server.getDeployManager().getActiveDeploymentLock().unlock();
                }
                // Incoming data is ahead of current Deployment,
                //   so if the resource is locked, then update the resource
                //   with the server information
                if (owner != null) {
                    // With a deployment given and a lock held by the caller, the data is first
                    // saved here with the lock-file flag off and then saved again below with it
                    // on.
                    server.getDataManager().saveFile(path, data, userName, false, false);
                }
            }
            
            // Update the resource with the server information
            boolean writeToLockFile = (owner != null) ? true: false;
            // Passing false as the create flag means the stored configuration is updated and not
            // created.
            server.getDataManager().saveFile(path, data, userName, false, writeToLockFile);


            String m = MessageFormat.format("Refreshed {0}.", displayName);
            HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, m);
        }
    }
  
    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved before the prefix
     * test, and getCanonicalPath can throw IOException. Adding the separator rejects sibling
     * folders that share a prefix: with base /data/dep, the file /data/deploy/x does not start
     * with "/data/dep/". The folder itself is not counted as inside it.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /*
     * POST server?duplicate=<new-display-name>
     */
    private void handleDuplicate(Route route,
                                 String userName, 
                                 HttpServletRequest request, 
                                 HttpServletResponse response, 
                                 QueryString qs)
        throws Exception {

        // Duplicating writes a new configuration file, so edit rights are checked before either
        // name is looked at.
        userCanEditOrFail(userName);

        // source = name of config to duplicate
        String source = route.getStringParam("name");
        isValidFileSystemResourceNameOrFail(source);
        
        // The name of the new Server Configuration
        String destination = qs.getParameter("duplicate");
        // The new name is validated the same way as the source name because it becomes a file name
        // in the working folder.
        isValidFileSystemResourceNameOrFail(destination);

        DataFileManager dm = server.getDataManager();

        // Make sure config isn't locked.
        Path sourcePath = new Path(source, GUIServerConstants.EMS_TYPES);
        sourcePath = dm.calculateWorkingPath(sourcePath);
        
        File wf = dm.calculateWorkingFile(sourcePath);
        if (wf == null || !wf.exists()) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "Not Found");
        }
        
        // Any lock on the source blocks duplication with 423, whoever holds it.
        if (dm.isLocked(sourcePath)) {
            throw new HttpException(423, source + " is locked.");
        }
        
        // Make sure the destination doesn't exist (ems or emsa)
        Path ems = new Path(destination, "ems");
        Path emsa = new Path(destination, "emsa");
        
        // Both extensions are checked, so a destination name already in use by either a server or
        // an appliance configuration gives 409.
        if (dm.calculateWorkingFile(ems).exists() ||
            dm.calculateWorkingFile(emsa).exists())
        {
            throw new HttpException(HttpServletResponse.SC_CONFLICT, destination + " already exists");
        }

        // Get data and write the duplicate
        Path destPath = new Path(destination, sourcePath.getConfigurationType());
        File destFile = dm.calculateWorkingFile(destPath);

        byte[] bytes = dm.readFile(sourcePath, userName);
        // Null or empty content counts as a read failure and gives 500, with an IOException naming
        // the source attached as the cause.
        if (bytes == null || bytes.length == 0) {
            HttpException ex = new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to read data.");
            ex.initCause(new IOException("Error reading " + source));
            throw ex;
        }
        
        // validate whether it is legal to duplicate an appliance configuration
        EmsServerModel m = new EmsServerModel(bytes, destination);
        if (m.isAppliance()) {
            HttpException ex = new HttpException(HttpServletResponse.SC_BAD_REQUEST,
                    "Appliance configurations cannot be duplicated. Please import it from the appliance.");
            throw ex;
        }

        // writeFile reports failure by returning false, which becomes a 500 with an IOException
        // naming the destination attached as the cause.
        if (!dm.writeFile(destFile, bytes)) {
            HttpException ex = new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
            ex.initCause(new IOException("Error writing " + destFile));
            throw ex;
        }

        // 201 is sent because a new configuration resource now exists.
        HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_CREATED, "Duplicated " + destination + ".");
    }

    /*
     * POST server?rename=<new-display-name>
     */
    private void handleRename(Route route,
                              String userName, 
                              HttpServletRequest request, 
                              HttpServletResponse response, 
                              QueryString qs)
        throws Exception {

        // Renaming changes the file of a stored configuration, so edit rights are required first.
        userCanEditOrFail(userName);

        // source = name of existing config
        String source = route.getStringParam("name");
        isValidFileSystemResourceNameOrFail(source);
        
        // The new name for the config
        String destination = qs.getParameter("rename");
        isValidFileSystemResourceNameOrFail(destination);

        DataFileManager dm = server.getDataManager();

        // Make sure target configuration isn't locked.
        Path sourcePath = new Path(source, GUIServerConstants.EMS_TYPES);
        sourcePath = dm.calculateWorkingPath(sourcePath);
        
        File wf = dm.calculateWorkingFile(sourcePath);
        if (wf == null || !wf.exists()) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "Not Found");
        }
        
        // Any lock on the source blocks the rename with 423, so a lock file is never left pointing
        // at a name that no longer exists.
        if (dm.isLocked(sourcePath)) {
            throw new HttpException(423, source + " is locked.");
        }
        
        // Make sure the destination doesn't exist (ems or emsa)
        Path ems = new Path(destination, "ems");
        Path emsa = new Path(destination, "emsa");
        
        // The new name must be unused under both ems and emsa, otherwise the request fails with
        // 409.
        if (dm.calculateWorkingFile(ems).exists() ||
            dm.calculateWorkingFile(emsa).exists())
        {
            throw new HttpException(HttpServletResponse.SC_CONFLICT, destination + " already exists");
        }

        // Compute the destination file
        Path destPath = new Path(destination, sourcePath.getConfigurationType());
        File destFile = dm.calculateWorkingFile(destPath);
        
        // destFile is one of the two files already checked above, so this only fires if that file
        // appeared in the meantime.
        if (destFile.exists()) {
            throw new HttpException(HttpServletResponse.SC_CONFLICT, destination + " already exists");
        }
        
        // Perform the rename
        boolean success = wf.renameTo(destFile);
        if (!success) {
            throw new HttpException(HttpServletResponse.SC_CONFLICT, destination + " Error renaming");
        }

        // Tell the user the configuration was renamed
        CentralAdminServer.logger.log(Level.INFO, MessageFormat.format("Renamed a server configuration from {0} to {1}.", source, destination));
        // The log records both names, but the reply names only the new one.
        HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_CREATED, "Renamed " + destination + ".");
    }
    
    /*
     * POST server?protocol=<protocol>&host=<host>&port=<port>
     */
    private void handleCreate(Route route, 
                              String userName, 
                              HttpServletRequest request, 
                              HttpServletResponse response, 
                              QueryString qs)
        throws Exception {

        // The user must have Read+Edit access rights
        userCanEditOrFail(userName);

        String protocol = qs.getParameter("protocol");
        String host = qs.getParameter("host");
        String port = qs.getParameter("port");

        // <displayName> is specified in the url
        String displayName = route.getStringParam("name");
        isValidFileSystemResourceNameOrFail(displayName);

        StringBuilder sb = new StringBuilder();
        if (protocol != null) {
            sb.append(protocol);
            sb.append("://");
        }
        if (host != null) {
            sb.append(host);
        }
        if (port != null) {
            sb.append(":");
            sb.append(port);
        }

        TibjmsxURL u = TibjmsxURL.parse(sb.toString());
        String uri = u.getFullURL();

        // Validate the url
        if (!EmsServerUrl.isValid(uri)) {
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
                    "The resolved EMS url '" + uri + "', is invalid.");
        }

        ManagedServers servers = server.getBackbone().getManagedServers();

        // Verify that a Managed Server with given displayName doesn't already exist
        JSONObject existing = servers.getManagedServer(displayName, null);
        if (existing != null) {
            throw new HttpException(HttpServletResponse.SC_CONFLICT,
                    displayName + " already exists.");
        }

        // Add the Managed Server to the configuration
        boolean added = false;
        // HttpException is rethrown unchanged. ConnectException is caught before IOException
        // because it is a subclass, so a refused connection gets its own 502 message.
        try {
            added = servers.addManagedServer(userName, displayName, uri);
        } catch (HttpException ex) {
            throw ex;
        } catch (ConnectException ex) {
            throw new HttpException(502,
                    "Unable to connect to '" + displayName + "' at '" + uri + "'.", ex);
        } catch (IOException ex) {
            throw new HttpException(502,
                    "Error while attempting to add " + displayName + ".", ex);
        }

        // A false result from addManagedServer is also reported as a 409 conflict, the same as an
        // existing entry.
        if (added) {
            HttpResponseUtil.sendResponse(response,
                                          HttpServletResponse.SC_CREATED,
                                          "Added " + displayName + ".");
        } else {
            throw new HttpException(HttpServletResponse.SC_CONFLICT,
                                    displayName + " already exists.");
        }
    }

    /**
     * PUT server/config
     */
    private void handleUpdate(Route route, 
                              String userName, 
                              HttpServletRequest request, 
                              HttpServletResponse response)
        throws Exception {
      
        userCanEditOrFail(userName);

        DataFileManager dm = server.getDataManager();

        String name = route.getStringParam("name");

        // Get the working path
        Path path = new Path(name, GUIServerConstants.EMS_TYPES);
        path = dm.calculateWorkingPath(path);
        
        // Determine whether the current user owns the target configuration
        boolean userLockOwner = dm.isUserLockOwner(path, userName);
        
        // Return the actual owner of the target configuration (may be different than userName)
        String lockOwner = (userLockOwner) ? userName : dm.getLockOwner(path);
        
        // Throw an exception if userName can't save to the file that is locked by lockOwner
        if (lockOwner != null && !dm.canSaveToLockFile(path, userName)) {
            throw new HttpException(423, name + " is locked by " + lockOwner);
        }
        
        // Read the incoming data
        byte[] data = readInput(request);
        // The body must be non-empty; an empty PUT is rejected with 400 before it is parsed.
        if (data == null || data.length == 0) {
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
                    "No data in the POST request.");
        }

        String jp = route.getStringParam("jsonpointer");
        if (jp != null) {
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
                    "jsonpointer in POST requests is not supported");
        }

        boolean isAppliance = false;
        String type;
        try {
            // The body is parsed as a server model; when transform changes the model, the
            // transformed bytes are saved instead of the raw body. An IOException while parsing
            // gives a 400 with no message.
            EmsServerModel m = new EmsServerModel(data, name);
            if (EmsModelTransformations.transform(m)) {
                data = m.toByteArray();
            }
            isAppliance = m.isAppliance();
            // The target type comes from the body's content, not from the stored path.
            type = (isAppliance) ? "emsa" : "ems";
        } catch (IOException ex) {
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST);
        }

        // Example: a path stored as ems with an appliance body makes type "emsa", so the request
        // fails with "Attempt to replace a server configuration with an appliance configuration."
        if (path != null && !(type.equals(path.getConfigurationType()))) {
            String m = "Attempt to replace an appliance configuration with a server configuration.";
            if ("emsa".equals(type)) {
                m = "Attempt to replace a server configuration with an appliance configuration.";
            }
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, m);
        }

        // A null working path is treated as a new configuration and gets a path whose type comes
        // from the body.
        if (path == null) {
            path = new Path(name, type);
        }
        
        // Create a new file if nobody holds a lock on the configuration
        boolean create = (lockOwner == null);

        // Write the contents to the lock file if the configuration is locked
        boolean toLockFile = (lockOwner != null);
        
        // Save the data
        boolean saved = dm.saveFile(path, data, userName, create, toLockFile);
        
        if (saved) {
            if (toLockFile) {
                HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, null);
            }
            else {
                HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_CREATED, null);
            }
        }
        else {
            HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
        }
    }
    
    /**
     * GET server/config[?jsonpointer][&query]
     */
    private void handleRead(Route route, 
                            String userName, 
                            HttpServletRequest request,
                            HttpServletResponse response) 
        throws Exception {

        String name = route.getStringParam("name");

        // Get the working path
        DataFileManager dm = server.getDataManager();
        Path path = new Path(name, GUIServerConstants.EMS_TYPES);
        path = dm.calculateWorkingPath(path);

        QueryString qs = new QueryString(request);
        // A null user makes getTargetFile and readFile below work on the stored file rather than
        // on the caller's own view of it.
        if (qs.containsParameter("original")) {
            // Allows the user to read the file from system
            userName = null;
        }

        // filter and value are only used when a jsonpointer is given; a whole-file read ignores
        // them.
        String filterProperty = qs.getParameter("filter");
        String filterValue = qs.getParameter("value");
        
        // The same target file is used both for the existence check and for the last-modified time
        // sent back.
        File file = dm.getTargetFile(path, userName);
        if (file == null || !file.exists()) {
            
           // Throw an exception for when the file isn't found
           throw new HttpException(HttpServletResponse.SC_NOT_FOUND,
                   MessageFormat.format("''{0}'' was not found.", name)); 
        }
        
        byte[] data = dm.readFile(path, userName);
        // A file that exists but reads as null or empty gives 500 instead of an empty 200.
        if (data != null && data.length != 0) {

            String mimeType = server.getBackbone().getDataMimeType(path);
           
            // return a json pointer if a jsonpointer is given
            String jsonPointer = route.getStringParam("jsonpointer");
            if (jsonPointer != null) {
                // The bytes are decoded as UTF-8 and must parse to a JSON object; the pointer, the
                // file time and the filter are passed on to sendJsonResponse.
                JSONObject jo = (JSONObject) JSONValue.parse(new String(data, "UTF-8"));
                HttpResponseUtil.sendJsonResponse(response, jo, jsonPointer, Long.valueOf(file.lastModified()), filterProperty, filterValue);
            } else {
                // "jsonpointer" is null, just serve the file (no re-serialization)
                String lastModified = GMTDateFormatter.toGMT(Long.valueOf(file.lastModified()));
                HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, data, mimeType, lastModified, null);
            }
            
        }
        else {
           // Throw an exception for when the file can be found but can't be read
           throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                   MessageFormat.format("''{0}'' could not be read.", name)); 
        }
    }
    
    /**
     * DELETE server/config
     */        
    private void handleDelete(Route route, 
                              String userName, 
                              HttpServletRequest request,
                              HttpServletResponse response)
        throws Exception {
        
        // Deleting needs edit rights, which are checked before the name is resolved.
        userCanEditOrFail(userName);

        String name = route.getStringParam("name");
        isValidFileSystemResourceNameOrFail(name);
        
        DataFileManager dm = server.getDataManager();
        Path path = new Path(name, GUIServerConstants.EMS_TYPES);
        path = dm.calculateWorkingPath(path);

        File wf = dm.calculateWorkingFile(path);
        if (wf == null || !wf.exists()) {
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "Not Found");
        }

        // Don't allow this path to be deleted if it is locked.
        if (dm.isLocked(path)) {
            String m = "Resource {0} is locked by {1} and cannot be deleted until it is released.";
            m = MessageFormat.format(m, name, dm.getLockOwner(path));
            CentralAdminServer.logger.warning(m);
            HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_CONFLICT, m);
            return;
        }

        // File.delete returns false instead of throwing, and that result becomes a 500.
        if (!wf.delete()) { // file cannot be deleted
            HttpException ex = new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
            throw ex;
        }

        HttpResponseUtil.sendResponse(response, HttpServletResponse.SC_OK, "Deleted " + name);
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        // These four methods match the four branches that handleRoute dispatches on.
        return "GET".equals(method) ||
            "POST".equals(method) ||
            "PUT".equals(method) ||
            "DELETE".equals(method);
    }
}
