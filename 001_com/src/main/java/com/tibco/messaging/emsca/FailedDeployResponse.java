/*
 * Command response that can also report which deployment failed: toJSONObject adds that
 * deployment's own JSON to the base response's JSON.
 */
package com.tibco.messaging.emsca;

import org.json.simple.JSONObject;

/**
 * @exclude
 */
@SuppressWarnings("javadoc")
class FailedDeployResponse extends CommandResponse {

	public static final String DEPLOYMENT_KEY = "deployment";

	protected DeploymentStatus  failedDeployment;
	
	public FailedDeployResponse() {
	}

	public FailedDeployResponse(Status status, String message) {
		super(status, message);
	}

	public DeploymentStatus getFailedDeployment() {
		return failedDeployment;
	}

	public void setFailedDeployment(DeploymentStatus failedDeployment) {
		this.failedDeployment = failedDeployment;
	}

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {
		JSONObject retVal = super.toJSONObject();
		// When no failed deployment is set, the output is just the base response, with no
		// deployment key.
		if(failedDeployment != null) {
			retVal.put(DEPLOYMENT_KEY, failedDeployment.toJSONObject());
		}
		return retVal;
	}
}
