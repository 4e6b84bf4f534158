/*
 * Holds one deployment's name, creator and last-deployer details, target folder, state and a
 * running log of CommandResponse entries, and writes them as pretty-printed JSON to a status file.
 * DeploymentManager fills these fields while the deployment runs, sets the status file near the
 * end, and then calls save. Until a status file is set, save does nothing.
 */
package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.JSONPrettyPrinter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DeploymentStatus implements GUIServerConstants{
	public static final String DEPLOYMENT_LOG = "log";
	public static final String DEPLOYMENT_NAME = "name";
	public static final String DEPLOYMENT_CREATED_ON = "created_on";
	public static final String DEPLOYMENT_CREATED_BY = "created_by";
	public static final String DEPLOYMENT_FOLDER = "folder";
	public static final String DEPLOYMENT_STATE = "deployment_state";
	public static final String DEPLOYMENT_SUMMARY = "summary_status";
	public static final String DEPLOYMENT_AUTOMATION = "automation";
	public static final String LAST_DEPLOYED_BY = "last_deployed_by";
	public static final String LAST_DEPLOYED_ON = "last_deployed_on";
	
	
	/**
	 * Kept in insertion order; toJSONObject writes it out as the "log" array.
	 */
	private ArrayList<CommandResponse> log;
	private String name;
	private String createdOn;
	private String createdBy;
	private String lastDeployedOn;
	private String lastDeployedBy;
	/**
	 * Set through setTargetDirectory, which also creates the folder on disk.
	 */
	private File directory;
	
	public enum State{
		UNKNOWN,
		PREPARING,
		STARTING,
		STARTED,
		CANCELLED,
		ERROR,
		FINISHED,
		FINISHED_TEST
	}
	
	/**
	 * Starts as UNKNOWN; DeploymentManager sets PREPARING and later FINISHED, ERROR or CANCELLED.
	 */
	private State state = State.UNKNOWN;
	private boolean isRedeployment;
	private File statusFile;

	public DeploymentStatus(String name) {
		log = new ArrayList<>();
		this.name = name;
	}
	
	public void setIsRedeployment(boolean tf) {
		this.isRedeployment = tf;
	}

	public boolean isRedeployment() {
		return this.isRedeployment;
	}

	/**
	 * Null fields are left out rather than written as null. With no last-deploy values,
	 * last_deployed_on and last_deployed_by fall back to the creation values; for example,
	 * createdBy "u1" with no lastDeployedBy gives last_deployed_by "u1". The log key is always
	 * written, as an empty array when nothing was logged.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		if(this.state != null) {
			json.put(DEPLOYMENT_STATE, this.state.toString());
		}
		if(this.name != null) {
			json.put(DEPLOYMENT_NAME, this.name);
		}
		if(this.createdBy != null) {
			json.put(DEPLOYMENT_CREATED_BY, this.createdBy);
		}
		if(this.createdOn != null) {
			json.put(DEPLOYMENT_CREATED_ON, this.createdOn);
		}
		if(this.lastDeployedOn != null) {
			json.put(LAST_DEPLOYED_ON, this.lastDeployedOn);
		}
		else if(this.createdOn != null) {
			json.put(LAST_DEPLOYED_ON, this.createdOn);			
		}
		if(this.lastDeployedBy != null) {
			json.put(LAST_DEPLOYED_BY, this.lastDeployedBy);
		}
		else if(this.createdBy != null) {
			json.put(LAST_DEPLOYED_BY, this.createdBy);
		}
		JSONArray logArr = new JSONArray();
		for(CommandResponse aLog : this.log){
			logArr.add(aLog.toJSONObject());
		}
		json.put(DEPLOYMENT_LOG, logArr);
		
		return json;
	}
	
	public void setState(State state) {
		this.state = state;
	}
	
	public State getState() {
		return this.state;		
	}
	
	public String getName() {
		return this.name;		
	}
	
	public void setName(String name) {
		this.name = name;	
	}

	public String getCreatedOn() {
		return this.createdOn;		
	}
	
	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;	
	}

	public String getCreatedBy() {
		return this.createdBy;		
	}
	
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;	
	}

	public String getLastDeployedOn() {
		return this.lastDeployedOn;		
	}
	
	public void setLastDeployedOn(String lastDeployedOn) {
		this.lastDeployedOn = lastDeployedOn;	
	}

	public String getLastDeployedBy() {
		return this.lastDeployedBy;		
	}
	
	public void setLastDeployedBy(String lastDeployedBy) {
		this.lastDeployedBy = lastDeployedBy;	
	}

	public File getTargetDirectory() {
		return this.directory;		
	}
	
	/**
	 * Creating the folder here means it exists as soon as a deployment is initialized; a failed
	 * mkdirs is only logged.
	 */
	public void setTargetDirectory(File directory) {
		this.directory = directory;	
		if (!directory.exists() && !directory.mkdirs()) {
			String m = "Unable to mkdirs on {0}.";
			m = MessageFormat.format(m, directory.getAbsolutePath());
			CentralAdminServer.logger.warning(m);
		}
	}
	
	public String getFolderName() {
		return this.directory.getName();
	}

	public File getStatusFile() {
		return this.statusFile;
	}
	
	public void setStatusFile(File statusFile) {
		this.statusFile = statusFile;
	}
	
	public boolean logIsEmpty() {
		return this.log.isEmpty();
	}
	
	public void log(Status status, String message){
		this.log.add(new CommandResponse(status, message));
	}
	
	public void log(CommandResponse record){
		this.log.add(record);
	}
	
	/**
	 * For callers that must not fail, such as cancellation; errors are logged at FINE level only.
	 */
	public void safeSave() {
		try {
			save();
		} catch (Exception exp) {
			CentralAdminServer.logger.log(Level.FINE, "Error saving deployment status.", exp);
		}
	}
	
	/**
	 * Does nothing without a status file. Otherwise it replaces the file's whole content with the
	 * pretty-printed JSON from toJSONObject. Write errors propagate to the caller, while errors on
	 * close are ignored.
	 */
	public void save() throws Exception {
		if (this.statusFile == null) {
			return;
		}
		BufferedWriter buff = null;
		try {
			buff = new BufferedWriter(new FileWriter(this.statusFile));
			JSONPrettyPrinter pretty = new JSONPrettyPrinter();
			String prettyJson = pretty.encode(toJSONObject());
			buff.write(prettyJson);
			buff.flush();
		} finally {
			try {
				if (buff != null) {
					buff.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
