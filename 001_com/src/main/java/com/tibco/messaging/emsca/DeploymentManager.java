/*
 * Runs deployments one at a time: a single active DeploymentStatus, guarded by a reentrant lock,
 * is created, then initialized, approved, prepared and started by the backbone, and later
 * finished, failed or cancelled, which clears it. startDeployment and rerunDeployment build the
 * active deployment through initializeNewActiveDeployment. updateDeploymentStatus then routes a
 * STARTED deployment to finishDeployment and a CANCELLED one to cancelDeployment. finishDeployment
 * copies files into the deployment's encoded folder, writes deployment_info.json and records the
 * result in the deployment history. deleteDeployment and cleanHistory keep that history in step
 * with the folders on disk.
 */
package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.FileUtilities;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.MultiEmsDeploymentStatus;
import com.tibco.messaging.emsca.util.StreamUtilities;
import com.tibco.messaging.emsca.util.UtcDateFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DeploymentManager implements GUIServerConstants {

	/**
	 * Name used by startTestDeployment; it passes through the same folder-exists check as any
	 * other deployment name.
	 */
	private static final String TEST_DEPLOYMENT_NAME = "___TEST___";

	private GUIServer server;
	/**
	 * The one deployment in progress, or null when there is none; a non-null value makes
	 * initializeNewActiveDeployment refuse to create another.
	 */
	private DeploymentStatus activeDeployment;
	/**
	 * Still points at the most recent deployment after activeDeployment has been cleared, so its
	 * outcome can be read later.
	 */
	private DeploymentStatus lastAttemptedDeployment;
	/**
	 * Set while updateDeploymentStatus dispatches, so a nested call on the same thread, which the
	 * reentrant lock would let through, returns at once instead of dispatching twice.
	 */
	private boolean updatingStatus;
	/**
	 * Reentrant so that a method holding it can call initializeNewActiveDeployment,
	 * finishDeployment or cancelDeployment, which lock it again, without deadlocking.
	 */
	private ReentrantLock activeDeployLock;

	public DeploymentManager(GUIServer s) {
		this.server = s;
		this.activeDeployLock = new ReentrantLock();
	}

	public GUIServer getServer() {
		return this.server;
	}

	public DeploymentStatus getActiveDeployment() {
		return this.activeDeployment;
	}
	
	public DeploymentStatus getLastAttemptedDeployment() {
		return this.lastAttemptedDeployment;
	}
	
	public ReentrantLock getActiveDeploymentLock() {
		return this.activeDeployLock;
	}

	/**
	 * Runs the normal startDeployment flow under the fixed test name with a null server id.
	 */
	public CommandResponse startTestDeployment(Path path, String user) throws Exception {
		return startDeployment(TEST_DEPLOYMENT_NAME, user, null);
	}


	/**
	 * Rejects an empty name before locking. Under the lock it answers HTTP 409 if the encoded
	 * folder already exists, creates the active deployment, then has the backbone initialize,
	 * approve, prepare and start it, in that order. Each failed step goes through failDeployment,
	 * which logs the error into the deployment and clears it. An HttpException is rethrown to the
	 * caller; any other exception becomes a generic failure response.
	 */
	public CommandResponse startDeployment(String deploymentName, String user, String serverId) throws Exception {
		if ((deploymentName == null) || (deploymentName.length() <= 0)) {
			return failDeployment("No deployment name was provided. Please try again.");
		}

		activeDeployLock.lock();
		try {
			
			// Every deployment should be stored in it's own encoded folder, any attempt to overwrite a folder that already exists will fail.
			String encDeploymentName = URLEncoder.encode(deploymentName, "UTF-8");
			File deployments = server.getDataManager().getDeploymentsFolder();
			File targetDir = new File(deployments, encDeploymentName);
			// This check has to come before initializeNewActiveDeployment, because that call
			// creates the target folder; after it, the folder would already exist.
			if(targetDir.exists()){
				throw new HttpException(409);				
			}
			
			// Returns false while another deployment is active, and changes no state in that case.
			if(!initializeNewActiveDeployment(deploymentName, user)) {
				CommandResponse result = new CommandResponse(Status.ERROR, "Deployment in Progress");
				result.setDetail("Current deployment must finish before a new one can be started.");	
				return result;
			}

			// Start a new deployment
			server.getBackbone().initializeDeployment(activeDeployment, serverId);
	
			// The cast relies on the backbone having created a MultiEmsDeploymentStatus. Zero
			// tasks means the user holds no locked configurations, so the deployment is failed.
			MultiEmsDeploymentStatus ms = (MultiEmsDeploymentStatus)this.activeDeployment; 
			if(ms.getDeploymentTasks().size()==0) {
				// The doubled single quotes are MessageFormat escapes for literal apostrophes; {0}
				// takes the user name.
				String m="User ''{0}'' has no configurations locked, so there''s nothing to deploy.";
				m = MessageFormat.format(m, user);
					return failDeployment(m);
			}

			// When the backbone supplies a message, it replaces the default detail text.
			CommandResponse approved = server.getBackbone().approveDeployment(this.activeDeployment);
			if(!approved.isOK()) {
				String m = "No Deployment Created! The requested deployment either had validation errors or file permission issues.";
				if(approved.getMessage() != null) {
					m = approved.getMessage();
				}
				return failDeployment(m);
			}

			server.getBackbone().prepareDeployment(this.activeDeployment);

			// Each backbone implements startDeployment according to its type.
			if(serverId == null) {
				server.getBackbone().startDeployment(this.activeDeployment, false);
			}
			else {
				server.getBackbone().startDeployment(this.activeDeployment, true);
			}
		} catch (Exception exp) {			
			// HttpException carries a status code for the caller, such as the 409 above, so it is
			// rethrown rather than turned into a failure response.
			if(exp instanceof HttpException){
				throw exp;
			}
			CommandResponse r = failDeployment("An unrecoverable error occurred during deployment. Please try again.");
			CentralAdminServer.logger.warning("An error occurred during deployment.");
			CentralAdminServer.logger.log(Level.SEVERE, "Deployment error.", exp);
			return r;
		}
		finally {
			// Runs on every path, including the early returns inside the try.
			activeDeployLock.unlock();
		}
		CommandResponse result = new CommandResponse(Status.OK, "Deployment Started.");
		result.setDetail("The deployment started, servers are being notified.");	
		return result;

	}
	/**
	 * Builds an ERROR response. If a deployment is active, it deletes that deployment's target
	 * folder when the folder is empty, marks it ERROR, logs the message into it, attaches it to
	 * the response and clears activeDeployment so that a new deployment can start. A non-empty
	 * folder is left in place. It takes no lock of its own.
	 */
	public CommandResponse failDeployment(String m) {
		FailedDeployResponse result = new FailedDeployResponse(Status.ERROR, "Deployment Failed.");
		result.setDetail(m);

		if(activeDeployment!=null) {
			File deployDirectory = activeDeployment.getTargetDirectory();
			try {
				if(deployDirectory!=null && deployDirectory.exists() && deployDirectory.isDirectory()) {
					// listFiles returns null when the folder cannot be listed; the surrounding
					// catch absorbs that case and any delete failure.
					if(deployDirectory.listFiles().length==0) {
						deployDirectory.delete();
					}
				}
			} catch(Exception e) {
				// ignore any error here.
			}
			result.setFailedDeployment(activeDeployment);
			activeDeployment.setState(DeploymentStatus.State.ERROR);
			activeDeployment.log(Status.ERROR, m);
			activeDeployment = null;
		}
		return result;
	}


	/**
	 * Creates the active deployment only when none exists. It stamps creator and last deployer
	 * with the same user and UTC time, sets PREPARING, and points the deployment at its encoded
	 * folder, which setTargetDirectory creates on disk. Returns true if it created one, false if a
	 * deployment was already active.
	 */
	public boolean initializeNewActiveDeployment(String deploymentName, String user) {
		boolean retVal = false;
		activeDeployLock.lock();
		try {
			if (this.activeDeployment == null) {
				this.activeDeployment = server.getBackbone().createNewDeploymentStatus(deploymentName);
				this.lastAttemptedDeployment = this.activeDeployment;
				long now = System.currentTimeMillis();
				String utcNow = UtcDateFormatter.toUTC(now);
				activeDeployment.setCreatedBy(user);
				activeDeployment.setCreatedOn(utcNow);
				activeDeployment.setLastDeployedBy(user);
				activeDeployment.setLastDeployedOn(utcNow);
	
				activeDeployment.setState(DeploymentStatus.State.PREPARING);
				File deployments = server.getDataManager().getDeploymentsFolder();
				String encDeploymentName = deploymentName;
				try{
					// If encoding fails, the raw name is used as the folder name and the error is
					// only logged.
					encDeploymentName = URLEncoder.encode(deploymentName, "UTF-8");
				}
				catch(Exception ex) {
					CentralAdminServer.logger.log(Level.SEVERE, "Exception while encoding " + deploymentName, ex);								
				}
				File targetDir = new File(deployments, encDeploymentName);
				activeDeployment.setTargetDirectory(targetDir);
				// If this reaches this manager's updateDeploymentStatus, the reentrant lock lets
				// it in, and the PREPARING state matches no case, so nothing is dispatched.
				server.getDeployManager().updateDeploymentStatus();
				retVal = true; // Started successfully
			}
		}
		finally {
			activeDeployLock.unlock();
		}
		return retVal;
	}

	/**
	 * Runs an existing deployment again. A null name gives 400, and a folder that does not exist
	 * gives 404. The new active deployment is flagged as a redeployment, keeps its creator and
	 * creation time from the history entry, and takes the current user and time as last deployer.
	 * It is prepared from the existing folder, then started without a server id.
	 */
	public CommandResponse rerunDeployment(String user, String deploymentName) throws HttpException {
		
		try {
			if(deploymentName == null) {
				throw new HttpException(400);
			}
	
			String encDeploymentName = URLEncoder.encode(deploymentName, "UTF-8");
			File deployments = server.getDataManager().getDeploymentsFolder();
			File targetDir = new File(deployments, encDeploymentName);
			if(!targetDir.exists()){
				throw new HttpException(404);				
			}

			activeDeployLock.lock();
			try {
				// initializeNewActiveDeployment locks again, which the reentrant lock allows on
				// this thread.
				if(!initializeNewActiveDeployment(deploymentName, user)) {
					CommandResponse result = new CommandResponse(Status.ERROR, "Deployment in Progress");
					result.setDetail("Cancel the current deployment, or let it complete, before trying to start a new one.");	
					return result;
				}
				this.activeDeployment.setIsRedeployment(true);
				this.lastAttemptedDeployment = this.activeDeployment;

				// Set last deployed by and or created on members.
				HistoryEntry entry = server.getDeploymentHistory().getDeploymentHistoryEntry(deploymentName);

				long now = System.currentTimeMillis();
				activeDeployment.setLastDeployedBy(user);
				activeDeployment.setLastDeployedOn(UtcDateFormatter.toUTC(now));

				// The history entry's creator and creation time replace the values
				// initializeNewActiveDeployment just set, so a rerun keeps the original creation
				// record.
				activeDeployment.setCreatedBy(entry.getCreatedBy());
				activeDeployment.setCreatedOn(entry.getCreatedOn());

				activeDeployment.setState(DeploymentStatus.State.PREPARING);
				
				CommandResponse prepared = server.getBackbone().prepareRedeployment(this.activeDeployment, targetDir);
				if(!prepared.isOK()) {
					// Clearing the active deployment frees the slot for the next one, and the
					// backbone's response is returned unchanged.
					this.activeDeployment = null;
					return prepared;
				} 
	
				// Each backbone implements startDeployment according to its type.
				server.getBackbone().startDeployment(this.activeDeployment, false);
			}
			finally {
				activeDeployLock.unlock();
			}
		} catch (Exception exp) {
			if(exp instanceof HttpException){
				throw ((HttpException)exp);
			}
			else{
				// Any error other than an HttpException clears the active deployment, so it cannot
				// block a later start.
				CommandResponse result = new CommandResponse(Status.ERROR, "Deployment Failed.");
				result.setDetail("An unrecoverable error occurred during deployment. Please try again.");
				this.activeDeployment = null;
				CentralAdminServer.logger.log(Level.SEVERE, "Deployment error.", exp);
				return result;
			}
		}

		CommandResponse result = new CommandResponse(Status.OK, "Deployment Started.");
		result.setDetail("The re-deployment started, servers are being notified.");
		return result;
	}


	// Adds the active deployment to the deployment history once it has finished.
	protected void updateDeploymentHistory() {
		// Only a FINISHED deployment is recorded; ERROR, CANCELLED and in-progress states leave
		// the history unchanged.
		activeDeployLock.lock();
		try {
			if ((this.activeDeployment == null) || (this.activeDeployment.getState() != DeploymentStatus.State.FINISHED)) {
				return;
			}
			
            HistoryEntry dh = new HistoryEntry();
            dh.intializeFrom(activeDeployment);
            server.getDeploymentHistory().addDeployment(dh);
		}
		finally {
			activeDeployLock.unlock();
		}
	}

	// Completes the active deployment, writes its status file and records it in the history.
	public void finishDeployment() {
		activeDeployLock.lock();
		try {
			if (this.activeDeployment == null) {
				return;
			}

			// A first deployment saves the locked files, makes sure the folder exists, copies
			// configuration files into it and lets the backbone finish. It is then set to
			// FINISHED, with a log line chosen from the per-server results. A redeployment instead
			// updates its existing history entry and keeps the old status file. A failure in an
			// earlier step sets ERROR, which makes updateDeploymentHistory skip the deployment.
			try {
				String deploymentName = activeDeployment.getName();
				File targetDir = activeDeployment.getTargetDirectory();
				
				if(!activeDeployment.isRedeployment()) {
					boolean saveOk = server.getBackbone().saveLockedFilesForDeployment();
					if (!saveOk) {
						this.activeDeployment.setState(DeploymentStatus.State.ERROR);
						this.activeDeployment.log(Status.ERROR, "The server was unable to save the deployment information to disk.");							
					}
					else {
						// The folder normally exists already from setTargetDirectory; a failed
						// mkdirs is only logged, and the copy step runs anyway.
						if (!targetDir.exists() && !targetDir.mkdirs()) {
							String m = "Unable to mkdirs on {0}.";
							m = MessageFormat.format(m, targetDir.getAbsolutePath());
							CentralAdminServer.logger.warning(m);
						}
	
						boolean deployOk = server.getBackbone().deployFilesToFolder(targetDir);
						if (!deployOk) {
							this.activeDeployment.setState(DeploymentStatus.State.ERROR);
							this.activeDeployment.log(Status.ERROR, "EMSCA encountered errors while copying configuration files to the deployment directory.");		
						}
						else {
							// Write deployment info to disk last.
							File statusFile = new File(targetDir, "deployment_info.json");
							// The file is only named here; save writes it after the state and the
							// final log line are set.
							activeDeployment.setStatusFile(statusFile);
	
							// Each backbone implements finishDeployment according to its type.
							if(!server.getBackbone().finishDeployment(this.activeDeployment)) {
								this.activeDeployment.setState(DeploymentStatus.State.ERROR);
								this.activeDeployment.log(Status.ERROR, "An error occurred while trying to complete the deployment.");
							}
	
							// All three outcomes end as FINISHED, so even a deployment that failed
							// everywhere is added to the history; only the log line differs.
							MultiEmsDeploymentStatus ms = (MultiEmsDeploymentStatus)this.activeDeployment; 
							if(ms.didAllFail()) {
								this.activeDeployment.setState(DeploymentStatus.State.FINISHED);
								this.activeDeployment.log(Status.ERROR, "The deployment failed.");							
							}
							else if(ms.didAllSucceed()){
								this.activeDeployment.setState(DeploymentStatus.State.FINISHED);
								this.activeDeployment.log(Status.OK, "The deployment completed.");							
							}
							else {
								this.activeDeployment.setState(DeploymentStatus.State.FINISHED);
								this.activeDeployment.log(Status.ERROR, "The deployment partially completed.");							
							}
							
							activeDeployment.save();
						}
					}
				}
				else {
					// On a re-deploy, update the existing history entry.
					HistoryEntry entry = server.getDeploymentHistory().getDeploymentHistoryEntry(deploymentName);
					// The entry is changed in place, and sortDeploymentHistory then reorders the
					// list using the updated values.
					entry.setLastDeployedBy(activeDeployment.getLastDeployedBy());
					entry.setLastDeployedOn(activeDeployment.getLastDeployedOn());
					server.getDeploymentHistory().sortDeploymentHistory();

					// Keep the previous status file by renaming it to the first free numbered name.
					 File existingInfo = new File(targetDir, "deployment_info.json");
					  if(existingInfo.exists()) {
					      // Example: if deployment_info.json and deployment_info.0.json both
					      // exist, i stops at 1 and the old file becomes deployment_info.1.json. A
					      // failed rename is only logged, and the later save overwrites the old
					      // file.
					      int i=0;
					      File moveTo = new File(targetDir, "deployment_info.json".replace(".json", "."+i+".json"));
					     while(moveTo.exists()) {
					      i++;
					      moveTo = new File(targetDir, "deployment_info.json".replace(".json", "."+i+".json"));
					     }
					     if(!existingInfo.renameTo(moveTo)) {
					       String m = "Unable to rename {0} to {1}.";
					             m = MessageFormat.format(m, existingInfo.getAbsolutePath(), moveTo.getAbsolutePath());
					             CentralAdminServer.logger.warning(m);
					        }
					   }
	
					// Write deployment info to disk last.
					this.activeDeployment.setStatusFile(new File(targetDir, "deployment_info.json"));

					// Each backbone implements finishDeployment according to its type.
					if(server.getBackbone().finishDeployment(this.activeDeployment)) {
						this.activeDeployment.setState(DeploymentStatus.State.FINISHED);
						this.activeDeployment.log(Status.OK, "The deployment finished.");
					}
					else {
						this.activeDeployment.setState(DeploymentStatus.State.ERROR);
						this.activeDeployment.log(Status.ERROR, "An error occurred while trying to finish the deployment.");
					}
					this.activeDeployment.save();
				}

			} 
			catch (Exception exp) {
				// The exception is logged into the deployment and at FINE level. Finishing then
				// continues, so the history update and the clearing of the active deployment still
				// happen.
				if(this.activeDeployment!=null) {
					this.activeDeployment.log(Status.ERROR, "An error occurred during deployment.");
				}
				CentralAdminServer.logger.warning("An error occurred during deployment.");
				CentralAdminServer.logger.log(Level.FINE, "Deployment error.", exp);
			}

			// Must run before activeDeployment is cleared, because it reads the active deployment.
			updateDeploymentHistory();

			this.activeDeployment = null;
		}
		finally {
			activeDeployLock.unlock();
		}
	}

	/**
	 * Precondition: activeDeployment is non-null, as it is when reached from
	 * updateDeploymentStatus. Marks it CANCELLED, lets the backbone cancel it, writes its status
	 * file if one is set while ignoring write errors, and clears it.
	 */
	public void cancelDeployment() {
		activeDeployLock.lock();
		try {
			this.activeDeployment.setState(DeploymentStatus.State.CANCELLED);
			this.activeDeployment.log(Status.OK, "The deployment was cancelled.");
			this.server.getBackbone().cancelDeployment(this.activeDeployment);				
			this.activeDeployment.safeSave();
			this.activeDeployment = null;
		}
		finally {
			activeDeployLock.unlock();
		}
	}

	/**
	 * Returns the content of deployment_info.json from the deployment's encoded folder. Returns
	 * null when the folder is missing or when reading fails, for example on a null name or a
	 * missing file; failures are logged.
	 */
	public String loadDeploymentInfo(String deploymentName) {
		BufferedReader buff = null;
		String retVal = null;
		try {
			File deployments = server.getDataManager().getDeploymentsFolder();

			String encDeploymentName = URLEncoder.encode(deploymentName, "UTF-8");
			File targetDir = new File(deployments, encDeploymentName);
			if(targetDir.exists()){
				buff = new BufferedReader(new FileReader(new File(targetDir, "deployment_info.json")));
				retVal = StreamUtilities.toString(buff);
				buff = null; // Don't reference it again.
			}
		} catch (Exception exp) {
			CentralAdminServer.logger.warning("An error loading deployment info.");
			CentralAdminServer.logger.log(Level.FINE, "Deployment info error.", exp);
		}
		finally {
			try {
				if (buff != null) {
					buff.close();
				}
			} catch (Exception e) {
				// ignore
			} 
		}
		
		return retVal;
	}

	// Remove blank lines, which can happen if a folder is removed from disk but the Deployment History file is left alone.
	// return true if the list changed, false if it didn't.
	public boolean cleanHistory(ArrayList<HistoryEntry> history) {
		boolean changedList = false;
		File deployments = server.getDataManager().getDeploymentsFolder();

		Iterator<HistoryEntry> iter = history.iterator(); 
		while (iter.hasNext()) {
			HistoryEntry entry = iter.next();
			String name = entry.getName();
			if (name == null) {
				// get rid of null lines
				changedList = true;
				iter.remove();			
			} else {
				try {
					String encDeploymentName = URLEncoder.encode(name, "UTF-8");
					File targetDir = new File(deployments, encDeploymentName);
					if(!targetDir.exists() || !targetDir.isDirectory()){
						// get rid of folders that don't exist anymore.
						iter.remove();
						changedList = true; 
						CentralAdminServer.logger.info("Removing " + name + " from deployment history, that folder doesn't exist anymore.");
					}
					

					// An entry with no creator is filled from the folder's deployment_info.json.
					// Any exception from reading, parsing or initializing is caught and logged
					// below.
					if (entry.getCreatedBy() == null) {
						String info = loadDeploymentInfo(name);
						JSONObject obj = (JSONObject)JSONValue.parse(info);
						entry.intializeFrom(obj);
						changedList = true;
					} 
				}
				catch (Exception exp) {
					CentralAdminServer.logger.log(Level.FINE, "Deployment name encode error.", exp);
				}
			}
		}

		return changedList;
	}

	
	// Uses the active deployment lock so deletes and creates of deployments don't overlap.
	@SuppressWarnings("nls")
	public CommandResponse deleteDeployment(String user, String deploymentName) {
		// Refuses while a deployment is active and not FINISHED, and also when the encoded name
		// has no existing folder or DataFileManager.isInsideFolder rejects it. Otherwise it
		// empties the folder through FileUtilities.cleanFolder and removes the name from the
		// history.
		activeDeployLock.lock();
		try {
			if(deploymentName == null){
				CommandResponse res = new CommandResponse(Status.ERROR, "Delete Deployment Error");
				res.setDetail("You must provide a name for the deployment to delete.");
				return res;			
			}
			
			String encDeploymentName = URLEncoder.encode(deploymentName, "UTF-8");

			if ((this.activeDeployment != null) && (this.activeDeployment.getState() != DeploymentStatus.State.FINISHED)) {
				CommandResponse result = new CommandResponse(Status.ERROR, "Deployment in Progress");
				result.setDetail("Cancel the current deployment, or let it complete, before trying to start a new one.");	
				return result;
			}

			File deployments = server.getDataManager().getDeploymentsFolder();
			File targetDir = new File(deployments, encDeploymentName);
			if(!targetDir.exists() || !DataFileManager.isInsideFolder(deployments, targetDir)){
				CommandResponse result = new CommandResponse(Status.ERROR, "Deployment Doesn't Exists");
				result.setDetail("A deployment named " + deploymentName + " doesn't exists, cannot delete it.");	
				return result;
	
			}
			CentralAdminServer.logger.info("Deleting deployment named " + deploymentName + " as per " + user + "'s request.");
			FileUtilities.cleanFolder(targetDir);

			server.getDeploymentHistory().removeDeployment(deploymentName);
		} catch (Exception exp) {
			CommandResponse result = new CommandResponse(Status.ERROR, "Delete Failed.");
			result.setDetail("An unrecoverable error occurred during delete deployment. Please try again, or delete the folder manually.");
			this.activeDeployment = null;
			CentralAdminServer.logger.warning("An error occurred while deleting a deployment.");
			CentralAdminServer.logger.log(Level.FINE, "Deployment Deletion Error.", exp);
			return result;
		}
		finally {
			activeDeployLock.unlock();
		}
		
		return new CommandResponse(Status.OK, "Deployment Deleted.");
	}
		
	/**
	 * Dispatches on the active deployment's state: STARTED goes to finishDeployment, CANCELLED
	 * goes to cancelDeployment, and any other state does nothing. Both targets clear
	 * activeDeployment. On an exception the flag is reset and the error is swallowed, so
	 * updatingStatus is not left set.
	 */
	public void updateDeploymentStatus() {
		activeDeployLock.lock();
		try {
			if (this.activeDeployment == null) {
				return;
			}
			if (this.updatingStatus) {
				return;
			}
	
			this.updatingStatus = true;
			DeploymentStatus.State status = this.activeDeployment.getState();
			switch (status) {
	
				case STARTED: {
					finishDeployment();
				}
				break;
	
				case CANCELLED: {
					cancelDeployment();
				}
				break;
	
				default:
				break;
			}
			this.updatingStatus = false;
		}
		catch(Exception exp) {
			this.updatingStatus = false;
		}
		finally {
			activeDeployLock.unlock();
		}
	}	
}
