package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.internal.CentralAdminServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Holds the deployment history rebuilt from each deployment's deployment_info.json, plus a
 * lastModified stamp that every JSON snapshot returns so callers can tell whether the history
 * changed.
 */
public class History
{
	public static final String DEPLOYMENT_HISTORY = "history";
	public static final String LAST_MODIFIED_DEPLOYMENT = "last_modified";
	public static final String ACTIVE_DEPLOYMENT = "active";
	
	private List<HistoryEntry> deploymentHistory;
	private GUIServer guiserver;
	private Date lastModified;
	private int maxDeployments;
	
	public History(GUIServer guiserver)
	{
		this.guiserver = guiserver;
		
		// Make sure that our list of deployments is actually synchronized.
		maxDeployments = guiserver.getBackbone().getCentralAdminServer().getConfiguration().getMaxDeployments();
		// Pruning also loads deploymentHistory, which is assigned nowhere else, so this must run
		// before any getter reads the list.
		pruneDeployments(maxDeployments, false);
		
		lastModified = new Date();
	}
	
	/*
	 * Calling this routine will reload the history from disk.
	 */
	public synchronized void reloadFromDisk()
	{
		// A reload goes through pruning, so it also deletes deployments beyond maxDeployments.
		pruneDeployments(maxDeployments, false);		
	}

	/**
	 * Builds a fresh list from the deployments folder, sorted newest last deployment first by
	 * HistoryEntry.compareTo. Directories without deployment_info.json are skipped. A file that
	 * fails to parse is logged and left out, so the others still load.
	 */
	@SuppressWarnings("unchecked")
	private synchronized List<HistoryEntry> loadDeployments()
	{
		List<HistoryEntry> retVal = new ArrayList<HistoryEntry>();
		
		File deploymentsFolder = guiserver.getDataManager().getDeploymentsFolder();
		if (deploymentsFolder.exists()) {
			File[] files = deploymentsFolder.listFiles();
			for (File dir : files) {
				// We only consider directories to be valid instances.
				if (dir.isDirectory()) {
					File info = new File(dir, "deployment_info.json");
					if (info.exists()) {
						// Now parse the JSON file corresponding to the deployment history.
						BufferedReader in = null;
						try {
							in = new BufferedReader(new FileReader(info));
							JSONObject json = (JSONObject)JSONValue.parse(in);
							
							HistoryEntry entry = new HistoryEntry();
							entry.intializeFrom(json);
							retVal.add(entry);
						}
						catch (Exception ex) {
							String m = "Exception while loading deployment info file {0}.";
							m = MessageFormat.format(m, info.getAbsolutePath());
							
							CentralAdminServer.logger.log(Level.SEVERE, m, ex);
						}
						finally {
							if (in != null) {
								try {
									in.close(); }
								catch (IOException io) {
									// skip
								}
							}
						}
					}
				}

			}
		}
		
		// Newest deployments first.
		Collections.sort(retVal);
		
		return retVal;
	}
	
	/*
	 * This will remove older deployments, keeping at most maxDeployments of the most recently deployed
	 * entries. Passing in maxDeployments < 0 disables the limit. Passing in deleteAllFailed will delete
	 * any deployment that is in FAILED state.
	 */
	public synchronized void pruneDeployments(int maxDeployments, boolean deleteAllFailed)
	{
		// When pruning, we should prevent deployments from being triggered.
		guiserver.getDeployManager().getActiveDeploymentLock().lock();
		// The active-deployment lock is held across load, delete and reload so no deployment
		// starts mid-prune. The finally block releases it even when loading or deleting throws.
		try {
			// Determine which deployments we need to prune.
			List<HistoryEntry> toDelete = new ArrayList<HistoryEntry>();
			List<HistoryEntry> deployments = loadDeployments();
			for (HistoryEntry h : deployments) {
				String status = h.getSummaryStatus();
				if ((status != null) && deleteAllFailed &&
					DeploymentSummaryStatus.valueOf(status) == DeploymentSummaryStatus.FAILED) {
					toDelete.add(h);
				}
			}
			
			// We will remove the ones that we marked for deletion right now.
			// Then by process of elimination, we will know which ones to retain.
			deployments.removeAll(toDelete);
			
			int count = deployments.size();
			// Any negative limit disables the cap. Failed entries already marked are not counted.
			// With a limit of 3 and five entries left (newest first), indices 3 and 4 are deleted.
			if ((maxDeployments > -1) && (count > maxDeployments)) {
				toDelete.addAll(deployments.subList(maxDeployments, count));
			}
			
			// Now we need to actually prune on disk.
			doPrune(toDelete);
			
			// At this point we have pruned, so reload into order.
			deploymentHistory = loadDeployments();
			// deploymentHistory now reflects only what is on disk.
			lastModified = new Date();
		}
		finally {
			// Now we can have the threads execute again.
			guiserver.getDeployManager().getActiveDeploymentLock().unlock();
		}

	}
	
	/*
	 * Only to be called by internal code to pruneDeployments.
	 */
	private void doPrune(List<HistoryEntry> toDelete)
	{
		// Only entries whose directory still exists are deleted, through the deploy manager as
		// "emsca_autoprune". A failure on one entry is printed and the rest are still tried.
		DataFileManager dm = guiserver.getDataManager();
		
		File deploymentsFolder = dm.getDeploymentsFolder();
		if (deploymentsFolder.exists()) {
			for (HistoryEntry e : toDelete) {
				// Determine which directory to delete.
				String name = e.getName();
				File dd = new File(deploymentsFolder, name);
				if (dd.exists() && dd.isDirectory()) {
					// Attempt to delete it.
					CentralAdminServer.logger.info(MessageFormat.format("Pruning deployment {0}.", name));
					
					try {
						guiserver.getDeployManager().deleteDeployment("emsca_autoprune", name);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
			}
		}
	}

	/*
	 * This will return the entry if found, otherwise null. Be mindful of multi-threads when using, since another
	 * thread may be changing the history as you are attempting to read it.
	 */
	public HistoryEntry getDeploymentHistoryEntry(String name)
	{
		// Not synchronized. name must be non-null, and the first entry with a matching name wins.
		HistoryEntry retVal = null;
		
		for (HistoryEntry entry : deploymentHistory) {
			if (name.equals(entry.getName())) {
				retVal = entry;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Reads the file directly rather than the cached list. Returns null when the file is missing
	 * or reading it throws.
	 */
	public JSONObject getDetailedDeploymentHistory(String name) {

		File deploymentsFolder = guiserver.getDataManager().getDeploymentsFolder();
		File dir = new File(deploymentsFolder, name);
		File info = new File(dir, "deployment_info.json");
		if (info.exists()) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(info));
				return (JSONObject)JSONValue.parse(in);
			}
			catch (Exception ex) {
				String m = "Exception while loading deployment info file {0}.";
				m = MessageFormat.format(m, info.getAbsolutePath());
				CentralAdminServer.logger.log(Level.SEVERE, m, ex);
			}
			finally {
				if (in != null) {
					try {
						in.close(); }
					catch (IOException io) {
						// skip
					}
				}
			}
		}

		return null;
	}

	
	/*
	 * This method will add an entry to the history. It will remove an existing entry with the same name.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void addDeployment(HistoryEntry deployment)
	{
		// Remove an existing deployment with the same name.
		String name = deployment.getName();
		
		// The entry added below survives only if the reload inside pruneDeployments finds its
		// deployment_info.json on disk.
		removeDeployment(name);
		
		// Now add it to the head of the list. Since the list is presented in JSON as an array,
		// this shows up as the first deployment listed in the array.
		deploymentHistory.add(0, deployment);
		
		// Now prune and reload the history from disk.
		pruneDeployments(maxDeployments, false);
		lastModified = new Date();
	}
	
	public synchronized void removeDeployment(String name) {
		// Attempt to locate an existing entry by name, if it exists, remove it.
		HistoryEntry entry = getDeploymentHistoryEntry(name);
		if (entry != null) {
			deploymentHistory.remove(entry);
			lastModified = new Date();
		}
	}
	
	public synchronized void sortDeploymentHistory() {
		Collections.sort(deploymentHistory);
	}
	
	/**
	 * Returns only the running deployment, if any, without the history.
	 */
	@SuppressWarnings("unchecked")
	public synchronized long getActiveDeploymentAsJSON(JSONObject container) {

		// This is an array of JSON objects.
		JSONArray deployments = new JSONArray();
		container.put("deployments", deployments);

		// Get active if there
		DeploymentStatus currentStatus = guiserver.getDeployManager().getActiveDeployment();
		if (currentStatus != null) {
			deployments.add(currentStatus.toJSONObject());
		}
		

		return lastModified.getTime();
	}

	/*
	 * This will return a snapshot of the deployment history as a JSON object (array).
	 */
	@SuppressWarnings("unchecked")
	public synchronized long getDeploymentHistoryAsJSON(JSONObject container)
	{
		// This is an array of JSON objects.
		JSONArray deployments = new JSONArray();
		// Read again from configuration on each call, while pruning uses the value captured at
		// construction.
		int max = guiserver.getBackbone().getCentralAdminServer().getConfiguration().getMaxDeployments();
		container.put("max_deployments", max);
		container.put("deployments", deployments);
		
		// We have to go get this one explicitly.
		DeploymentStatus currentStatus = guiserver.getDeployManager().getActiveDeployment();
		if (currentStatus != null) {
			deployments.add(currentStatus.toJSONObject());
		}
		
		// Traverse the actual history.
		for (HistoryEntry e : deploymentHistory) {
			deployments.add(e.toJSONObject());
		}
		
		return lastModified.getTime();
	}
	
	@SuppressWarnings("unchecked")
	public synchronized long getFilteredDeploymentHistoryAsJSON(JSONObject container, DeploymentSummaryStatus state) {
		// This is an array of JSON objects.
		JSONArray deployments = new JSONArray();
		container.put("deployments", deployments);
		
		for (HistoryEntry e : deploymentHistory) {
			// An entry with no summary matches only a null state. valueOf throws on a name the
			// enum lacks.
			DeploymentSummaryStatus s = e.getSummaryStatus() == null ? null : DeploymentSummaryStatus.valueOf(e.getSummaryStatus());
			if (s == state) {
				deployments.add(e.toJSONObject());
			}
		}
		
		return lastModified.getTime();
	}

}
