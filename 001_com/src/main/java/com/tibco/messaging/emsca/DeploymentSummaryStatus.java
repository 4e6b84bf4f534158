/*
 * Lists the possible summary outcomes of a deployment, each paired with the short symbol that
 * getAbbreviation returns.
 */
package com.tibco.messaging.emsca;

public enum DeploymentSummaryStatus {
	SUCCEEDED("+"),
	SUCCEEDED_RESTART_REQUIRED("*"),
	PARTIAL("!"),
	PARTIAL_RESTART_REQUIRED("!*"),
	FAILED("X"),
	ACTIVE("A");
	
	private final String abbreviation;
	
	DeploymentSummaryStatus(String abbreviation) {
		this.abbreviation = abbreviation;
	}
	
	public String getAbbreviation() {
		return this.abbreviation;
	}
}
