package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.internal.EmsConnections;
import com.tibco.messaging.emsca.internal.ManagedServers;

import java.io.File;
import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * The GUIServerBackbone is the service offered to integrate GUIServer with its
 * data backing object. An integrating app uses this interface to provide
 * customization to the input and output handling of the generic GUI Server.
 */
public interface GUIServerBackbone {

    /**
     * Initialize the backbone for the GUI. {@code GUIServer} constructor
     * registers itself with the backbone after it is set up.
     * @param gui (@code GUIServer) The server that this is the backbone for.
     */
    public void initialize(GUIServer gui);

    /**
     * Given a Path, come up with a friendly display name to show on the GUI.
     *
     * @param path Path to get a name for.
     * @return The friendly display name for the path.
     */
    public String getUserFriendlyName(Path path);

    /**
     * The implementing class should perform authorization for the user, and
     * make sure that the user has all needed permissions for whatever operation
     * will occuring next.
     *
     * @param user Determine if they have authorization
     * @param writeAccess super user/admin access
     * @return true if the user is able to perform the requested operation.
     */
    public boolean authorizeUser(Principal user, boolean writeAccess);

    /**
     * When parsing a PATH to make a URI, this hook is called for special
     * mapping among non-path documents.
     *
     * @param path (might be null on dynamic processing)
     * @param dynamicPath Dynamic processing will hit this
     * @return A string with a custom mapping in the get request
     */
    public String mapURIToResourcePath(Path path, String dynamicPath);

    /**
     * A hook when serving static resources.
     * @param theBytes Original bytes to process
     * @return The processed bytes.
     */
    public byte[] preprocessStaticFile(byte[] theBytes);

    /**
     * A hook when serving static resources.
     * @return {@code String}
     */
    public String getDefaultPath();

    /**
     * Given a path, decide whether to just display, or download. Only done from data files.
     *
     * @param path Check the mime type
     * @return The mime type to send on responses.
     */
    public String getDataMimeType(Path path);

    /**
     * @return The state of the current deployment.
     */
    public DeploymentStatus.State getCurrentDeploymentStatus();

    /**
     * Creates and returns a new deployment.
     *
     * @param name Name to assign to the object.
     * @return The new deployment object.
     */
    public DeploymentStatus createNewDeploymentStatus(String name);

    /**
     * Internal deployment. The backbone should implement code for how the data
     * had been initialized from user input. Then it needs to fully populate the
     * Deployment object with that data.
     *
     * @param name Name to assign to the object.
     * @param deployment EMSCA information
     */
    public void initializeDeployment(DeploymentStatus deployment, String name);

    /**
     * Approval of a deployment.
     *
     * @param deployment EMSCA deployment info
     * @return (@code CommandResponse) Response from the command
     */
    public CommandResponse approveDeployment(DeploymentStatus deployment);

    /**
     * Prepare the deployment to be sent to the ManagedServers.
     *
     * @param deployment EMSCA deployment info
     * @return (@code CommandResponse) Response from the command
     */
    public CommandResponse prepareDeployment(DeploymentStatus deployment);

    /**
     * Prepare a redeployment from a prior deployment.
     *
     * @param deployment EMSCA deployment info
     * @param src Location to redeploy
     * @return (@code CommandResponse) Response from the command
     */
    public CommandResponse prepareRedeployment(DeploymentStatus deployment, File src);

    /**
     * Starts the deployment.
     *
     * @param deployment EMSCA deployment info
     * @param test A flag to prevent deploy if for test
     */
    public void startDeployment(DeploymentStatus deployment, boolean test);

    /**
     * Before data is copied over to the managed servers, there in an
     * opportunity for the backbone to test them.
     *
     * @param deployment EMSCA deployment info
     */
    public void testDeployment(DeploymentStatus deployment);

    /**
     * Saves the locked files for a deployment.
     *
     * @return {@code true} on success
     */
    public boolean saveLockedFilesForDeployment();

    /**
     * Writes the deployment files to a folder.
     * @param directory Folder to deploy to
     * @return {@code true} if succesfully created files, {@code false} if file creation failed
     * @throws IOException Could not create file
     */
    public boolean deployFilesToFolder(File directory) throws IOException;

    /**
     * Called after the deployment is pushed to the Managed Servers.
     *
     * @param deployment EMSCA deployment info
     * @return {@code true} on success
     */
    public boolean finishDeployment(DeploymentStatus deployment);

    /**
     * Cancel Deploy. This is in place of finish deploy, when a user decides not
     * to approve the deploy after making a test deployment.
     *
     * @param newDeployment EMSCA deployment info
     */
    public void cancelDeployment(DeploymentStatus newDeployment);

    /**
     * @return A unique identifier for this backbone
     */
    public String getUniqueID();

    /**
     * The interface should provide an authenticateAdmin for the gui to use.
     * We'll use that to authorize actions.
     *
     * @param user get the user's info
     * @return true if the user is an administrator.
     */
    public boolean authenticateAdmin(Principal user);

    /**
     * Checks whether the requesting user has any allowed role.
     * 
     * @param req The request
     * @return true if the user has any allowed role.
     */
    public boolean authenticateUserForAnyRole(HttpServletRequest req);

    /**
     * Checks whether a user is an admin.
     * @param user The user name
     * @return true if the user is an administrator.
     */
    public boolean authenticateAdmin(String user);

    /**
     * Gets the server
     * @return {@code CentralAdminServer} this backbone maps to
     */
    public CentralAdminServer getCentralAdminServer();

    /**
     * @return {@code ManagedServers} this backbone maps to
     */
    public ManagedServers getManagedServers();

    /**
     * @return {@code EmsConnections} this backbone maps to
     */
    public EmsConnections getConnections();
}
