/*
 * Loads the model from the working copy of the server's configuration, read as the deployment's
 * creator. When no path resolves, or the data is null or empty, it throws IOException, which the
 * base steps record as a failed deployment.
 */
package com.tibco.messaging.emsca.util;

import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.DeploymentManager;
import com.tibco.messaging.emsca.DeploymentStatus;
import com.tibco.messaging.emsca.GUIServerConstants;
import com.tibco.messaging.emsca.Path;
import com.tibco.messaging.emsca.model.EmsServerModel;

import java.io.IOException;

/**
 * Deploys the configuration that the deployment's creator has locked and edited.
 */
public class EmsDeploymentTask extends AbstractEmsDeploymentTask {

    public EmsDeploymentTask(DeploymentManager deployManager, String serverName, String deploymentName,
                             DeploymentStatus deployment) {
        super(deployManager, serverName, deploymentName, deployment);
    }

    @Override
    protected EmsServerModel loadModel() throws IOException {
        DataFileManager dfm = deployManager.getServer().getDataManager();
        // The working path is worked out from the server name under the EMS types folder. Null
        // means there is no such configuration.
        Path path = dfm.calculateWorkingPath(new Path(serverName, GUIServerConstants.EMS_TYPES));
        if (path == null) {
            throw new IOException("No configuration named " + serverName);
        }
        // The read is done as the creator, so their working copy is what gets deployed.
        byte[] data = dfm.readFile(path, deployment.getCreatedBy());
        if (data == null || data.length == 0) {
            throw new IOException("Unable to read the configuration of " + serverName);
        }
        return new EmsServerModel(data, serverName);
    }
}
