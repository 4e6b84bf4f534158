/*
 * Holds one deployment's history record as plain strings and builds it from either a live
 * DeploymentStatus or a parsed deployment info JSON object. For JSON input it derives a summary
 * status from the deployment state and the deployed and restart counts. toJSONObject writes the
 * fields back out, leaving out any that are null. compareTo orders entries newest first by last
 * deployed date, and History sorts and prunes lists with that order.
 */
package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.util.UtcDateFormatter;

import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class HistoryEntry implements Comparable<HistoryEntry>
{
	private String name;
	private String lastDeployedOn;
	private String lastDeployedBy;
	private String createdOn;
	private String createdBy;
	private String state;
	private String summaryStatus;

	public HistoryEntry() { }
	
	/*
	 * This is used to set up all the members from the DeploymentStatus. The state is used.
	 */
	public void intializeFrom(DeploymentStatus activeDeployment) {
		setCreatedBy(activeDeployment.getCreatedBy());
		setCreatedOn(activeDeployment.getCreatedOn());
		setLastDeployedBy(activeDeployment.getLastDeployedBy());
		setLastDeployedOn(activeDeployment.getLastDeployedOn());
		setDeploymentState(activeDeployment.getState().toString());
		setName(activeDeployment.getName());
		setSummaryStatus(DeploymentSummaryStatus.ACTIVE.toString());
	}

	public void intializeFrom(JSONObject json)
	{
		// A missing key leaves its field null; any present value is stored through toString.
		if (json.containsKey("name")) setName(json.get("name").toString());
		if (json.containsKey("created_on")) setCreatedOn(json.get("created_on").toString());
		if (json.containsKey("created_by")) setCreatedBy(json.get("created_by").toString());
		if (json.containsKey("deployment_state")) setDeploymentState(json.get("deployment_state").toString());
		
		// Fall back to the creation data when no deployment data is stored.
		if (json.containsKey("last_deployed_on")) {
			setLastDeployedOn(json.get("last_deployed_on").toString());
		} else {
			setLastDeployedOn(getCreatedOn());
		}
		if (json.containsKey("last_deployed_by")) {
			setLastDeployedBy(json.get("last_deployed_by").toString());
		} else {
			setLastDeployedBy(getCreatedBy());
		}
		
		if (json.containsKey("deployment_state")) {
			setDeploymentState(json.get("deployment_state").toString());
		}
		// Enum.valueOf throws on a null or unknown state name, so deployment_state must name a
		// DeploymentStatus.State constant; History.loadDeployments catches that, logs it and skips
		// the entry.
		setSummaryStatus(parseSummary(json).toString());
	}
	
	@SuppressWarnings("unchecked")
	private DeploymentSummaryStatus parseSummary(JSONObject json) {
		DeploymentStatus.State state = DeploymentStatus.State.valueOf(getDeploymentState());
		switch (state) {
		case ERROR:
		case FINISHED:
		case FINISHED_TEST:
		case CANCELLED:
			// We need to get the data out.
			Long count = (Long)json.get("deployment_size");
			
			JSONArray array = (JSONArray)json.get("deployed");
			int deployed = array.size();
			// With no deployed items the outcome is FAILED, whatever the size.
			if (deployed == 0) {
				return DeploymentSummaryStatus.FAILED;
			}
			int restart = ((JSONArray)json.get("require_restart")).size();
			// Example: deployment_size 5, deployed 3 and one require_restart item give
			// PARTIAL_RESTART_REQUIRED; with no restart items it is PARTIAL. If deployed is 5,
			// restart items give SUCCEEDED_RESTART_REQUIRED, otherwise SUCCEEDED. A deployed count
			// above the size always ends at SUCCEEDED.
			if (deployed < count) {
				if (restart > 0) {
					return DeploymentSummaryStatus.PARTIAL_RESTART_REQUIRED;
				}
				
				return DeploymentSummaryStatus.PARTIAL;
			}
			
			if (deployed == count && restart > 0) {
				return DeploymentSummaryStatus.SUCCEEDED_RESTART_REQUIRED;
			}
			
			return DeploymentSummaryStatus.SUCCEEDED;
		
		default:
			// Any other state means the deployment is still active.
			return DeploymentSummaryStatus.ACTIVE;
		}
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		JSONObject json = new JSONObject();
		
		if (name != null) json.put("name", name);
		
		if (createdBy != null) json.put("created_by", createdBy);
		if (createdOn != null) json.put("created_on", createdOn);
		
		if (lastDeployedOn != null) json.put("last_deployed_on", lastDeployedOn);
		if (lastDeployedBy != null) json.put("last_deployed_by", lastDeployedBy);
		
		if (state != null) json.put("deployment_state", state);
		if (summaryStatus != null) json.put("summary_status", summaryStatus);
		
		return json;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getCreatedOn() { return createdOn; }
	public void setCreatedOn(String createdOn) { this.createdOn = createdOn; }
	public String getCreatedBy() { return createdBy; }
	public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

	public String getLastDeployedOn() { return lastDeployedOn; }
	public void setLastDeployedOn(String lastDeployedOn) { this.lastDeployedOn = lastDeployedOn; }
	public String getLastDeployedBy() { return lastDeployedBy; }
	public void setLastDeployedBy(String lastDeployedBy) { this.lastDeployedBy = lastDeployedBy; }

	public String getDeploymentState() { return state; }
	public void setDeploymentState(String status) { this.state = status; }

	public void setSummaryStatus(String summaryStatus) {
		this.summaryStatus = summaryStatus;
	}
	
	public String getSummaryStatus() {
		return summaryStatus;
	}

	@Override
	public int compareTo(HistoryEntry o) {
		// We compare based on LastDeployedOn, newest first.
		Date lastDeployed = UtcDateFormatter.parseUtcDateString(getLastDeployedOn());
		Date otherDeployed = UtcDateFormatter.parseUtcDateString(o.getLastDeployedOn());
		return otherDeployed.compareTo(lastDeployed);
	}
}
