/*
 * Deploys a model that is already in memory. loadModel hands it back unchanged, and the server
 * name is taken from the model.
 */
package com.tibco.messaging.emsca.util;

import com.tibco.messaging.emsca.DeploymentManager;
import com.tibco.messaging.emsca.DeploymentStatus;
import com.tibco.messaging.emsca.model.EmsServerModel;

/**
 * Deploys again a configuration kept with an earlier deployment.
 */
public class EmsRedeploymentTask extends AbstractEmsDeploymentTask {
    private final EmsServerModel model;

    public EmsRedeploymentTask(DeploymentManager deployManager, EmsServerModel model, String deploymentName,
                               DeploymentStatus deployment) {
        // The model must be non-null, because its server name is read here before the field is
        // set.
        super(deployManager, model.getServerName(), deploymentName, deployment);
        this.model = model;
    }

    @Override
    protected EmsServerModel loadModel() {
        return model;
    }
}
