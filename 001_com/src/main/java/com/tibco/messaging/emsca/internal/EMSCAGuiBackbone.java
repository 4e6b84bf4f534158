package com.tibco.messaging.emsca.internal;

import com.tibco.messaging.emsca.BuildVersion;
import com.tibco.messaging.emsca.CommandResponse;
import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.DeploymentManager;
import com.tibco.messaging.emsca.DeploymentStatus;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.GUIServerBackbone;
import com.tibco.messaging.emsca.GUIServerConstants;
import com.tibco.messaging.emsca.Path;
import com.tibco.messaging.emsca.Status;
import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.util.AbstractEmsDeploymentTask;
import com.tibco.messaging.emsca.util.EmsDeploymentTask;
import com.tibco.messaging.emsca.util.EmsRedeploymentTask;
import com.tibco.messaging.emsca.util.GUIUtilities;
import com.tibco.messaging.emsca.util.MultiEmsDeploymentStatus;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

/**
 * The core functionality for EMSCA.
 */
public class EMSCAGuiBackbone implements GUIServerBackbone,
        GUIServerConstants {

    protected CentralAdminServer emsca;
    private ManagedServers managedServers;
    private ExecutorService executorService;
    private EmsConnections connections;

    public EMSCAGuiBackbone(CentralAdminServer emsca) {
        this.emsca = emsca;
        // Pool size comes from the configured concurrent task count, so a count below one makes
        // newFixedThreadPool throw IllegalArgumentException and construction fails. Deployments
        // started by startDeployment do not use this pool.
        this.executorService = Executors
                .newFixedThreadPool(emsca.getConfiguration().getConcurrentTaskCount());
    }

    @Override
    public CentralAdminServer getCentralAdminServer() {
        return emsca;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Called when the configuration backbone has already been configured.
     */
    public void initializeManagedServers() throws IOException, URISyntaxException {
        // Until this runs, managedServers is null. initializeDeployment dereferences it, so
        // deployments must not be initialized before this call.
        this.managedServers = new ManagedServers(this);
    }

    @Override
    public ManagedServers getManagedServers() {
        return managedServers;
    }

    /**
     * Called when the GUI server is being created.
     */
    @Override
    public void initialize(GUIServer server) {
    }

    /**
     * Determine a user friendly name for the given path.
     */
    @Override
    public String getUserFriendlyName(Path path) {
        // Only the last segment after the final slash is kept, so "/a/b/server1" gives "server1".
        // A URI ending in a slash gives an empty string, and a null URI gives "Unknown".
        String uri = path.getUri();
        if (uri != null) {
            // Change the URI to a user friendly name.
            int where = uri.lastIndexOf('/');
            if (where != -1) {
                uri = uri.substring(where + 1);
            }
        }
        else {
            uri = "Unknown";
        }
        return uri;
    }

    /**
     * Maps the given URI to a component in the web context.
     */
    @Override
    public String mapURIToResourcePath(Path path, String rawURI) {
        // Precedence: a raw file of exactly "emsca" comes first, then a parsed file, then a
        // configuration id with a type, then any raw file. If none apply, the raw URI is returned
        // unchanged.
        String retVal = rawURI;

        String rawFile = path.getRawFile();
        if ("emsca".equals(rawFile)) {
            // Load emsca.html for any type of configuration.
            retVal = "/emsca.html";
        }
        else {
            String file = path.getFile();
            if (file != null) {
                // This requires the raw file to either be a valid
                // resource or an error at the server side.
                retVal = "/" + file;
            }
            else if ((path.getConfigurationId() != null) && (path.getConfigurationType() != null)) {
                // If there is a configuration then load the
                // generic emsca.html page.
                retVal = "/emsca.html";
            }
            else if (rawFile != null) {
                retVal = "/" + rawFile;
            }
        }
        return retVal;
    }

    /**
     * Perform css expansion by processing json files containing css file lists.
     */
    private String getCSSExpansion() throws IOException {
        String retVal = "<link href='/css/cssall.css' rel='stylesheet' type='text/css' />";

        // Boolean.getBoolean reads a JVM system property and is false when the property is absent,
        // so the single bundled stylesheet is the default.
        boolean expand = Boolean.getBoolean("perform.resource.expansion");
        if (expand) {
            StringBuilder sb = new StringBuilder();
            // Each listed path becomes its own link tag, one per line, in the order the expansion
            // list returns them.
            List<String> paths = emsca.getGUIServer().getStatics().getExpansionPaths("/css/cssall.json");
            for (String p : paths) {
                sb.append("<link href='").append(p).append("' rel='stylesheet' type='text/css' />\n");
            }
            retVal = sb.toString();
        }

        return retVal;
    }

    /**
     * Perform js expansion by processing json files containing js file lists.
     */
    private String getJsExpansion() throws IOException {
        String retVal = "<script type='text/javascript' src='/js/jsall.js'></script>";

        // Same system property as the CSS expansion, so both bundles always expand or collapse
        // together.
        boolean expand = Boolean.getBoolean("perform.resource.expansion");
        if (expand) {
            StringBuilder sb = new StringBuilder();
            List<String> paths = emsca.getGUIServer().getStatics().getExpansionPaths("/js/jsall.json");
            for (String p : paths) {
                sb.append("<script type='text/javascript' src='").append(p).append("'></script>\n");
            }
            retVal = sb.toString();
        }

        return retVal;
    }

    /**
     * Called before returning a static file to the user.
     */
    @Override
    public byte[] preprocessStaticFile( byte[] data ) {
        // Any failure below is logged and the original bytes are returned untouched, so a template
        // error never blocks serving the file.
        byte[] response = data;
        try{
            String text = new String(data, "UTF-8");
            Map<String, String> values = new HashMap<String, String>();
            values.put("css_style_sheets", getCSSExpansion());
            values.put("js_scripts", getJsExpansion());
            values.put("emsca_version", BuildVersion.getVersionString());
            values.put("copyright.year", BuildVersion.getBuildYear());

            CentralAdminServer cas = getCentralAdminServer();
            String controls = "";
            // The password field is offered only when a JAAS realm exists and the configuration
            // asks for certificate passwords. Otherwise the placeholder is replaced with an empty
            // string.
            if( cas.getJAASRealm() != null &&
                cas.getConfiguration().requiresSSLCertificatePassword() )
            {
                controls = "<label class='formlead'>Certificate Password</label> <input class='form-control' type='password' name='cert_pass' id='cert_pass'>";
            }
            values.put("certificate_password_controls", controls);

            text = GUIUtilities.templatize(text, values, true);

            response = text.getBytes("UTF-8");
        }
        catch(Exception ex){
            CentralAdminServer.logger.log(Level.SEVERE, "Unexpected error in templating.", ex);
        }

        return response;
    }

    /**
     * Returns the default path when GUI is loaded.
     */
    @Override
    public String getDefaultPath() {
        return "/gui/emsca#servers";
    }

    /**
     * Called when creating a new deployment over the management interface.
     */
    @Override
    public DeploymentStatus createNewDeploymentStatus(String name) {
        return new MultiEmsDeploymentStatus(name, this);
    }

    /**
     * Called to snapshot locked files in a deployment.
     */
    @Override
    public void initializeDeployment(DeploymentStatus deployment, String serverId) {
        // Deployments of any other status type are ignored here without error.
        if (deployment instanceof MultiEmsDeploymentStatus) {
            MultiEmsDeploymentStatus multi = (MultiEmsDeploymentStatus) deployment;
            String user = deployment.getCreatedBy();
            DeploymentManager dm = emsca.getGUIServer().getDeployManager();
            // This list is only consulted when no serverId is given. An explicit serverId is
            // queued without checking it against the user's locks.
            List<JSONObject> servers = managedServers.listServersLockedBy(user);
            if (serverId == null) {
                for (JSONObject json : servers) {
                    // The server's display name is what identifies the deployment task.
                    String serverName = (String) json.get("displayName");
                    EmsDeploymentTask task = new EmsDeploymentTask(dm, serverName, deployment.getName(), deployment);
                    multi.addDeploymentTask(task);
                }
            }
            else {
                EmsDeploymentTask task = new EmsDeploymentTask(dm, serverId, deployment.getName(), deployment);
                multi.addDeploymentTask(task);

            }
        }
    }

    /**
     * Called to get the current state of the deployment.
     */
    @Override
    public DeploymentStatus.State getCurrentDeploymentStatus() {
        GUIServer guiServer = emsca.getGUIServer();
        DeploymentManager dm = guiServer.getDeployManager();
        // Requires an active deployment of type MultiEmsDeploymentStatus; any other type throws
        // ClassCastException at this cast.
        MultiEmsDeploymentStatus ds = (MultiEmsDeploymentStatus) dm.getActiveDeployment();
        return ds.getState();
    }

    /**
     * Called when a deployment is approved.
     */
    @Override
    public CommandResponse approveDeployment(DeploymentStatus deployment) {
        if (deployment instanceof MultiEmsDeploymentStatus) {
            return ((MultiEmsDeploymentStatus) deployment).approveDeployment();
        }
        // Any other status type is rejected with ClassCastException rather than a failed
        // CommandResponse.
        throw new ClassCastException("Expected MultiEmsDeploymentStatus");
    }

    /**
     * Called when a deployment is first prepared.
     */
    @Override
    public CommandResponse prepareDeployment(DeploymentStatus deployment) {
        if (deployment instanceof MultiEmsDeploymentStatus) {
            return ((MultiEmsDeploymentStatus) deployment).prepareDeployment();
        }
        throw new ClassCastException("Expected MultiEmsDeploymentStatus");
    }

    /**
     * Called to prepare a redeployment.
     */
    @Override
    public CommandResponse prepareRedeployment(DeploymentStatus deployment, File deployDirectory) {
        if (!(deployment instanceof MultiEmsDeploymentStatus)) {
            throw new ClassCastException("Expected MultiEmsDeploymentStatus");
        }
        MultiEmsDeploymentStatus multi = (MultiEmsDeploymentStatus) deployment;
        DeploymentManager dm = emsca.getGUIServer().getDeployManager();

        // Get the list of files in the deploment directory.
        File[] modelFile = deployDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return pathname.isFile() && (name.endsWith(".ems") || name.endsWith(".emsa"));
            }
        });

        // Check for deployment without configuration.
        if (modelFile.length == 0) {
            String m = MessageFormat.format("Deployment ''{0}'' does not contain any configurations that can be deployed.", deployment.getName());
            CentralAdminServer.logger.severe(m);
            return new CommandResponse(Status.ERROR, m);
        }

        // Add all the redeployment tasks.
        for (File f : modelFile) {
            try {
                // Controlled through the file name.
                String name = f.getName();

                // Strip the trailing .emsa or .ems.
                name = name.substring(0, name.lastIndexOf('.'));
                EmsServerModel m = EmsServerModel.load(f, name);
                EmsRedeploymentTask task = new EmsRedeploymentTask(dm, m, deployment.getName(), deployment);
                multi.addDeploymentTask(task);
            } 
            catch (IOException ex) {
                CentralAdminServer.logger.log(Level.SEVERE, "Exception while loading " + f.getAbsolutePath(), ex);
                // The first file that fails to load aborts preparation. Tasks already added for
                // earlier files stay on the deployment.
                return new CommandResponse(Status.ERROR, "Error while preparing redeployment.");
            }
        }

        // Start the deployment and validation process.
        return multi.prepareDeployment();
    }

    /**
     * Called to start a deployment.
     */
    @Override
    public void startDeployment(final DeploymentStatus deployment, final boolean forced) {
        // Start the actual task on another thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread, so a non-MultiEmsDeploymentStatus argument fails there
                // with ClassCastException, not in the caller.
                MultiEmsDeploymentStatus multi = (MultiEmsDeploymentStatus) deployment;
                multi.startDeployment(forced);
            }
        };
        // The thread name carries the deployment name so it can be identified in thread dumps.
        Thread t = new Thread(r, "Deployment [" + deployment.getName() + "]");
        t.start();
    }

    /**
     * Called to test a deployment.
     */
    @Override
    public void testDeployment(DeploymentStatus deployment) {
        System.out.println("EMSCAGuiBackbone#testDeployment");
        // Only moves the state to FINISHED_TEST; no server is contacted.
        deployment.setState(DeploymentStatus.State.FINISHED_TEST);
    }

    /**
     * Called to save all locked files to the data storage.
     * @return True if the operation was successful.
     */
    @Override
    public boolean saveLockedFilesForDeployment() {
        GUIServer guiServer = emsca.getGUIServer();
        DataFileManager dfm = guiServer.getDataManager();
        DeploymentManager dm = guiServer.getDeployManager();
        MultiEmsDeploymentStatus multi = (MultiEmsDeploymentStatus) dm.getActiveDeployment();
        if (multi == null) {
            CentralAdminServer.logger.log(Level.FINE, "Received saveLockedFiles call when there is no active deployment.");
            return false;
        }

        // Get the current user.
        String user = multi.getCreatedBy();

        // Save the locked paths.
        for (AbstractEmsDeploymentTask sub : multi.getDeploymentTasks()) {
            // Edits are installed only for tasks that succeeded. The first IOException stops the
            // loop, and installs already done for earlier tasks are not undone.
            if (sub.isOK()) {
                Path path = new Path(sub.getServerName(), GUIServerConstants.EMS_TYPES);
                try {
                    dfm.installEdits(path, user);
                } catch (IOException e) {
                    multi.log(Status.ERROR, e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called to deploy locked files back to the data staging area.
     * 
     * @return True if the operation was succussful.
     */
    @Override
    public boolean deployFilesToFolder(File targetDir) throws IOException {
        GUIServer guiServer = emsca.getGUIServer();
        DataFileManager dfm = guiServer.getDataManager();
        DeploymentManager dm = guiServer.getDeployManager();
        MultiEmsDeploymentStatus multi = (MultiEmsDeploymentStatus) dm.getActiveDeployment();
        if (multi == null) {
            CentralAdminServer.logger.log(Level.FINE, "Received deployFilesToFolder call when there is no active deployment.");
            return false;
        }

        // Copy the locked files to the given deployment directory.
        for (AbstractEmsDeploymentTask t : multi.getDeploymentTasks()) {
            Path path = new Path(t.getServerName(), GUIServerConstants.EMS_TYPES);
            // Paths are resolved to the working copy before the lock or file is touched.
            path = dfm.calculateWorkingPath(path);

            // Check for deployment failures.
            if (t.isFailed()) {
                // Take the lock back for the deployment's creator.
                String user = multi.getCreatedBy();
                dfm.takeLock(path, user);
            }
            else {
                try {
                    File wf = dfm.calculateWorkingFile(path);
                    // The target keeps the working file's name but is placed in targetDir.
                    File tf = new File(targetDir, wf.getName());
                    byte[] data = dfm.readFile(wf);
                    // An empty or unreadable working file aborts the whole copy. Files already
                    // written stay in targetDir.
                    if (data == null || (data.length == 0)) {
                        String m = "Error reading {0}";
                        m = MessageFormat.format(m, wf.getAbsolutePath());
                        multi.log(Status.ERROR, m);
                        return false;
                    }
                    else {
                        dfm.writeFile(tf, data);
                    }
                }
                catch (IOException e) {
                    multi.log(Status.ERROR, e.getMessage());
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * Called after the deploy extension has been called. This operation
     * always succeeds.
     * 
     * @return Returns true if the deployment completed successfully.
     */
    @Override
    public boolean finishDeployment( DeploymentStatus deployment ) {
        return true;
    }

    /**
     * Called if a deployment gets cancelled. Not implemented.
     */
    @Override
    public void cancelDeployment( DeploymentStatus deployment ) {
        System.err.println("EMSCAGuiBackbone#cancelDeployment is not implemented.");
    }

    /**
     * Generate a new UUID.
     */
    @Override
    public String getUniqueID() {
        // A random UUID string is 36 characters, so the ID is always 41 characters long.
        return "EMSCA" + UUID.randomUUID().toString();
    }

    /**
     * Called to authorize a user for a given path.
     */
    @Override
    public boolean authorizeUser( Principal principal, boolean modify ) {
        boolean isAdmin = authenticateAdmin( principal );
        // This reduces to isAdmin || !modify. Admins may always modify, and non-admins get
        // read-only access: modify=true with isAdmin=false gives false.
        return ( (!isAdmin) && (!modify) ) || isAdmin;
    }

    /**
     * Called to determine whether a user is an admin in the particular backbone.
     */
    @Override
    public boolean authenticateAdmin(Principal principal) {
        String userName = GUIUtilities.getUserName(principal);
        return authenticateAdmin(userName);
    }

    /**
     * Authenticate the user by checking if the user is in any valid role.
     */
    @Override
    public boolean authenticateUserForAnyRole(HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();
        String userName = GUIUtilities.getUserName(principal);
        return authenticateUserForAnyRole(userName);
    }

    /**
     * Authenticate the user by checking if the user is in any valid role.
     */
    public boolean authenticateUserForAnyRole(String userName) {
        CentralAdminServer ca = getCentralAdminServer();
        EMSCAJAASRealm jaas = ca.getJAASRealm();
        // Without a realm the role list stays empty. authenticateUserForRole still returns true in
        // that case, because it checks the realm first.
        String[] allRoles = new String[0];
        if( jaas != null ) {
            allRoles = jaas.getAllRoles();
        }
        
        return authenticateUserForRole(userName, allRoles);
    }
    
    /**
     * Called to determine whether a user is an admin in the particular backbone.
     */
    @Override
    public boolean authenticateAdmin(String userName) {
        CentralAdminServer ca = getCentralAdminServer();
        EMSCAJAASRealm jaas = ca.getJAASRealm();
        String[] adminRoles = new String[0];
        if( jaas != null ) {
            adminRoles = jaas.getAdminRoles();
        }
        
        return authenticateUserForRole(userName, adminRoles);
    }

    /**
     * Called to determine the type of the data files for the backbone.
     */
    @Override
    public String getDataMimeType(Path path) {
        return "application/json";
    }
    
    /**
     * @return The current connections object.
     */
    @Override
    public EmsConnections getConnections() {
        // Created on the first call and reused afterwards.
        if( connections == null ) {
            connections = new EmsConnections(this);
        }
        return connections;
    }
    
    /**
     * Rules: with no realm, everyone passes, even a null user. With JAAS groups disabled or null
     * roles, any non-null user passes. Otherwise the user must hold one of the roles, so an empty
     * array denies everyone.
     */
    private boolean authenticateUserForRole(String user, String[] roles) {
        EMSCAJAASRealm jaas = emsca.getJAASRealm();
        
        // If we have no configured jaas realm then just return true.
        if (jaas == null) {
            return true;
        } 
        else if (emsca.getConfiguration().isDisableJaasGroups() || (roles == null)) {
            // The user just needs to authenticate against a LoginModule.
            return (user != null);
        }
        else if (user != null) {
            // The user needs to be in one of the given roles.
            for( String role : roles ) {
                if( jaas.isUserInRole(user, role) ) {
                    return true;
                }
            }
        }
        
        // Disallow everything else.
        return false;
    }
}
