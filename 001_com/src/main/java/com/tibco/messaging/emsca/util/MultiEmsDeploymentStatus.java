/*
 * Coordinates one deployment across several EMS servers in three phases: approve, prepare and
 * deploy. Each phase submits one callable to the backbone's executor for every task whose isOK()
 * is true. Each callable records its task in shared per-outcome lists. join polls the futures
 * until all finish, then the phase builds its CommandResponse or log summary. startDeployment also
 * moves the inherited state from STARTING to STARTED and asks the deployment manager to refresh
 * around the work, and its summary reads the approve and prepare failure lists as well.
 * toJSONObject turns the outcome lists and each server's log into a JSON report.
 */
package com.tibco.messaging.emsca.util;

import com.tibco.messaging.emsca.CommandResponse;
import com.tibco.messaging.emsca.DeploymentManager;
import com.tibco.messaging.emsca.DeploymentStatus;
import com.tibco.messaging.emsca.Status;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.internal.EMSCAGuiBackbone;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MultiEmsDeploymentStatus
	extends DeploymentStatus
{
	/**
	 * Every server in the deployment, in the order added; each phase iterates it, and its size is
	 * the denominator in the success checks and in the "awaiting" count.
	 */
	public List<AbstractEmsDeploymentTask> multistatus;

	private EMSCAGuiBackbone backbone;
	
	// these track the statuses of the individual tasks
	private List<AbstractEmsDeploymentTask> approved = new Vector<AbstractEmsDeploymentTask>();
	private List<AbstractEmsDeploymentTask> failedApproval = new Vector<AbstractEmsDeploymentTask>();
	private List<AbstractEmsDeploymentTask> prepared = new Vector<AbstractEmsDeploymentTask>();
	private List<AbstractEmsDeploymentTask> failedPreparing = new Vector<AbstractEmsDeploymentTask>();
	private List<AbstractEmsDeploymentTask> deployed = new Vector<AbstractEmsDeploymentTask>();
	private List<AbstractEmsDeploymentTask> failedDeployment = new Vector<AbstractEmsDeploymentTask>();
	private List<AbstractEmsDeploymentTask> needRestart = new Vector<AbstractEmsDeploymentTask>();
	
	
	
	public MultiEmsDeploymentStatus(String name, EMSCAGuiBackbone backbone) {
		super(name);
		this.backbone = backbone;
		multistatus = new ArrayList();
	}
	
	public void addDeploymentTask(AbstractEmsDeploymentTask task) {
		multistatus.add(task);
	}

	public List<AbstractEmsDeploymentTask> getDeploymentTasks() {
		return multistatus;
	}


	/**
	 * @return true if no server has deployed
	 */
	public boolean didAllFail() {
		// Only the deploy phase fills deployed, so before startDeployment has run this reports
		// true.
		return ((deployed.size()) == 0);
	}

	public boolean didAllSucceed() {
		// Compares against every task, including ones skipped because isOK() was false, so any
		// skipped or failed server makes this false.
		return ((deployed.size()) == multistatus.size());
	}
	
	
	/**
	 * Records the response in the status log and hands it back, so a branch can log and return in
	 * one expression.
	 */
	private CommandResponse logIt(CommandResponse r) {
		log(r);
		return r;
	}
	

	/**
	 * Runs approveDeployment on every OK task in parallel and blocks until all have finished. It
	 * returns a plain OK response when none failed, an OK response naming the failed servers when
	 * some failed, and ERROR when none succeeded or none were attempted.
	 */
	public CommandResponse approveDeployment() {
		int attempted = 0;

		ExecutorService executor = this.backbone.getExecutorService();
		final Map<Future<Boolean>, AbstractEmsDeploymentTask> futuresToTask = new HashMap<Future<Boolean>, AbstractEmsDeploymentTask>();
		for (final AbstractEmsDeploymentTask t : multistatus) {
			// Tasks already not OK are skipped and are not counted in attempted.
			if (t.isOK()) {
				attempted++;
				Future<Boolean> future = executor.submit(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						boolean ok = false;
						try {
							// If approveDeployment throws, ok stays false, so the finally block
							// still files the task under failedApproval before the exception
							// reaches the Future.
							ok = t.approveDeployment();
						} finally {
							if (ok) {
								approved.add(t);
							} else {
								failedApproval.add(t);
							}
						}
						return ok;
					}
				});
				futuresToTask.put(future, t);
			}
		}
		List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
		futures.addAll(futuresToTask.keySet());
		
		// Blocks here until every future is done, so the outcome lists are complete before they
		// are counted below.
		join(futures);
		
		// Example: 4 attempted and 1 failed gives 3 > 0, so the partial branch names the one
		// server. With no OK tasks, attempted is 0, so the ERROR branch is taken.
		boolean succeeded = (attempted - failedApproval.size() > 0);
		if (succeeded && failedApproval.size() == 0) {
			return new CommandResponse();
		}
		// there is at least one failure
		else if (succeeded && failedApproval.size() > 0) {
			StringBuilder buf = new StringBuilder();
			for (AbstractEmsDeploymentTask t : failedApproval) {
				if (buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(t.getServerName());
			}				

			// MessageFormat fills {0} with the comma-separated server names built just above.
			String m = "Some servers failed to approve the deployment, and will remain editable. Failed servers include {0}.";
			m = MessageFormat.format(m, buf.toString());
			return logIt(new CommandResponse(Status.OK, m));
		}
		else {
			String m = "All servers failed to approve deployment.";
			return logIt(new CommandResponse(Status.ERROR, m));
		}
	}

	
	/**
	 * Same fan-out and join as approveDeployment but calls prepareDeployment. Here a partial
	 * failure returns ERROR, and neither response is passed to log.
	 */
	public CommandResponse prepareDeployment() {

		ExecutorService executor = this.backbone.getExecutorService();
		int attempted = 0;
		final Map<Future<Boolean>, AbstractEmsDeploymentTask> futuresToTask = new HashMap<Future<Boolean>, AbstractEmsDeploymentTask>();
		for (final AbstractEmsDeploymentTask t : multistatus) {
			if (t.isOK()) {
				attempted++;
				Future<Boolean> future = executor.submit(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						boolean ok = false;
						try {
							ok = t.prepareDeployment();
						} finally {
							if (!ok) {
								failedPreparing.add(t);
							} else {
								prepared.add(t);
							}
						}
						return ok;
					}
				});
				futuresToTask.put(future, t);
			}
		}
		List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
		futures.addAll(futuresToTask.keySet());
		
		join(futures);
		
		// Same rule as in approval: at least one attempted task must have prepared without
		// failing.
		boolean succeeded = (attempted - failedPreparing.size() > 0);
		if (succeeded && failedPreparing.size() == 0) {
			return new CommandResponse();
		}
		// there is at least one failure
		else if (succeeded && failedPreparing.size() > 0) {
			StringBuilder buf = new StringBuilder();
			for (AbstractEmsDeploymentTask t : failedPreparing) {
				if (buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(t.getServerName());
			}				
			
			String m = "Some servers failed to prepare the deployment, and will remain editable. Failed servers include {0}.";
			m = MessageFormat.format(m, buf.toString());
			return new CommandResponse(Status.ERROR, m);
		}
		else {
			String m = "Failed to prepare for all deployments.";
			return new CommandResponse(Status.ERROR, m);
		}
	}
	
	
	/**
	 * Deploys to every OK task in parallel and blocks until done. Results go only to the status
	 * log as one summary message; nothing is returned.
	 */
	public void startDeployment(boolean forced)
	{
		final DeploymentManager dm = this.backbone.getCentralAdminServer().getGUIServer().getDeployManager();
		// The state is set and the manager told to refresh before the tasks run, so observers see
		// STARTING while deployment is in progress.
		setState(DeploymentStatus.State.STARTING);
		dm.updateDeploymentStatus();
		
		ExecutorService executor = this.backbone.getExecutorService();
		final Map<Future<Boolean>, AbstractEmsDeploymentTask> futuresToTask = new HashMap<Future<Boolean>, AbstractEmsDeploymentTask>();
		for (final AbstractEmsDeploymentTask t : multistatus) {
			if (t.isOK()) {
				Future<Boolean> future = executor.submit(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						// There is no try/finally here: if deploy throws, the task goes into
						// neither deployed nor failedDeployment, and the loop after join counts it
						// as failed through the exception from get.
						boolean ok = t.deploy(forced);
						if (ok) {
							deployed.add(t);
							if (t.requiresRestart()) {
								needRestart.add(t);
							}
						} else {
							failedDeployment.add(t);
						}
						return ok;
					}
				});
				futuresToTask.put(future, t);
			}
		}
		List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
		futures.addAll(futuresToTask.keySet());
		
		join(futures);
		
		List<AbstractEmsDeploymentTask> succeeded = new ArrayList<AbstractEmsDeploymentTask>();
		List<AbstractEmsDeploymentTask> requireRestart = new ArrayList<AbstractEmsDeploymentTask>();
		List<AbstractEmsDeploymentTask> failed = new ArrayList<AbstractEmsDeploymentTask>();
		
		// All futures are done after join, so get does not block. It either returns the result or
		// throws the task's exception wrapped in an ExecutionException.
		for (Future<Boolean> f : futures) {
			try {
				AbstractEmsDeploymentTask t = futuresToTask.get(f);

				Boolean ok = f.get();
				if (!ok) {
					failed.add(t);
				} else {
					succeeded.add(t);
					if (t.requiresRestart()) {
						requireRestart.add(t);
					}
				}
			} catch (Exception ex) {
				AbstractEmsDeploymentTask t = futuresToTask.get(f);
				failed.add(t);
				String error = ex.getMessage();
				String m = "There was an unexpected exception while deploying to {0}: {1}";
				m = MessageFormat.format(m, t.getServerName(), error);
				log(new CommandResponse(Status.ERROR, m));
			}
		}
		
		StringBuilder summary = new StringBuilder();
		// Compares against every task, so OK-skipped servers also lead to the "N out of M" form.
		if (succeeded.size() == multistatus.size()) {
			summary.append("All servers completed deployment.");
		} else {
			summary.append(succeeded.size()).append(" out of ").append(multistatus.size()).append(" servers completed deployment.\n");

			// The named failures come from the shared outcome lists of all three phases, not from
			// the local failed list above.
			List<AbstractEmsDeploymentTask> undeployed = new ArrayList<AbstractEmsDeploymentTask>();
			undeployed.addAll(failedApproval);
			undeployed.addAll(failedPreparing);
			undeployed.addAll(failedDeployment);
			// Sorting uses the tasks' natural ordering, so names appear in a stable order.
			Collections.sort(undeployed);
			
			// One failure is quoted by name, 2 to 5 are listed, and 6 or more get a generic
			// sentence. Example: 3 failures gives "The following 3 servers failed deployment...".
			int failedCount = undeployed.size();
			if (failedCount == 0) {
				// do nothing
			}
			else if (failedCount == 1) {
				summary.append("The server '").append(getServerNames(undeployed)).append("' failed deployment and will remain editable.");		
			} else if (failedCount > 1 && failedCount < 6) {
				summary.append("The following ").append(failedCount).append(" servers failed deployment and will remain editable:").append(getServerNames(undeployed)).append(".");
			} else {
				summary.append("Several servers failed deployment and will remain editable.");
			}
		}

		// Restart notes follow the same 1 / 2–5 / 6+ rule and are appended after the deployment
		// sentence, each starting with a space.
		Collections.sort(requireRestart);
		int restartCount = requireRestart.size();
		if (restartCount == 0) {
			// do nothing
		}
		else if (restartCount == 1) {
			summary.append(" The server '").append(getServerNames(requireRestart)).append("' requires a restart.");
		} else if (restartCount > 1 && restartCount < 6) {
			summary.append(" The following servers require a restart: ").append(getServerNames(requireRestart)).append(".\n");
		} else {
			summary.append(" Several servers require restart.");
		}
		
		// The summary is logged with OK status even when some servers failed, and the state then
		// moves to STARTED.
		log(new CommandResponse(Status.OK, summary.toString()));
		
		setState(DeploymentStatus.State.STARTED);
		dm.updateDeploymentStatus();
	}

	
	/**
	 * Joins the tasks' server names with ", ", for example "a, b, c". An empty list gives "".
	 */
	private String getServerNames(List<AbstractEmsDeploymentTask> tasks) {
		StringBuilder buf = new StringBuilder();
		for (AbstractEmsDeploymentTask t : tasks) {
			if (buf.length() > 0) {
				buf.append(", ");
			}
			buf.append(t.getServerName());
		}
		return buf.toString();
	}
	
	
	/**
	 * Waits for every future by polling rather than blocking on get. It counts a false result or
	 * an exception as a failure and returns true if at least one future succeeded.
	 */
	private boolean join(List<Future<Boolean>> futures) {
		int taskCount = futures.size();
		int failCount = 0;
		List<Future<Boolean>> buf = new ArrayList<Future<Boolean>>(futures);
		List<Future<Boolean>> toRemove = new ArrayList<Future<Boolean>>();
		while (!buf.isEmpty()) {
			// Iterates over an array copy so that finished futures can be collected and removed
			// from buf after the pass.
			for (Object o : buf.toArray()) {
				Future<Boolean> fb = (Future<Boolean>)o;
				if (fb.isDone()) {
					try {
						Boolean v = fb.get();
						if (!v) {
							failCount++;
						}
					} catch (Exception ex) {
						failCount++;
						CentralAdminServer.logger.log(Level.SEVERE, "Exception while joining.", ex);
					}
					toRemove.add(fb);
				}
			}
			buf.removeAll(toRemove);
			toRemove.clear();
			if (!buf.isEmpty()) {
				// Sleeps 250 ms between passes. An interrupt is swallowed and polling continues.
				try { Thread.sleep(250); } catch (InterruptedException ex) {}
			}
		}
		
		// Example: 5 futures with 5 failures gives false; 5 futures with 4 failures gives true.
		return (taskCount > failCount);
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {
		// Extends the base JSON with counts, per-outcome name lists and per-server logs.
		JSONObject retVal = super.toJSONObject();
		
		retVal.put("deployment_size", multistatus.size());
		
		int failed = failedApproval.size() + failedPreparing.size() + failedDeployment.size();
		int succeeded = deployed.size();
		
		// Tasks with no failure in any phase and not yet deployed count as awaiting. Example: 5
		// tasks, 1 failed approval and 3 deployed gives 5 - 4 = 1.
		retVal.put("awaiting", multistatus.size() - (failed + succeeded));
		
		retVal.put("approved", names(approved));
		retVal.put("failed_approval", names(failedApproval));
		retVal.put("prepared", names(prepared));
		retVal.put("failed_prepare", names(failedPreparing));
		retVal.put("deployed", names(deployed));
		retVal.put("failed_deployment", names(failedDeployment));
		
		retVal.put("require_restart", names(needRestart));

		retVal.put("deployment_log", serverLogs(multistatus));
		
		return retVal;
	}
	
	
	@SuppressWarnings("unchecked")
	private JSONArray names(List<AbstractEmsDeploymentTask> tasks) {
		JSONArray retVal = new JSONArray();
		for (AbstractEmsDeploymentTask t : tasks) {
			String name = t.getServerName();
			retVal.add(name);
		}

		return retVal;
	}
	
	
	@SuppressWarnings("unchecked")
	private JSONArray serverLogs(List<AbstractEmsDeploymentTask> tasks) {

		// A new formatter on each call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MMM-dd HH:mm:ss" );
		JSONArray retVal = new JSONArray();

		for (AbstractEmsDeploymentTask t : tasks) {
			String name = t.getServerName();

			JSONObject jo = new JSONObject();
			jo.put("name", name);
			String logLink = t.getServerLogLink();
			if (logLink != null) {
				jo.put("rawlog", t.getServerLogLink());
			}
			// Reads the isOK field directly rather than calling isOK().
			jo.put("succeed", t.isOK);
			jo.put("requiresRestart", t.requiresRestart());
			// jsonModified is written only when true, so its absence means false.
			if (t.isJsonModified()) {
				jo.put("jsonModified", t.isJsonModified());
			}
			
			JSONArray serverLog = new JSONArray();
			jo.put("serverlog", serverLog);
			
			List<LogRecord> log = t.getLog();
			// A server log of 100 or more records is left out, and "serverlog" stays an empty
			// array.
			if (log.size() < 100) {
				for (LogRecord r : log) {
					JSONObject le = new JSONObject();
					Date date = new Date(r.getMillis());
					le.put("time", format.format(date));
					le.put("level", r.getLevel().toString());
					le.put("message", r.getMessage());
					serverLog.add(le);
				}
			}
			retVal.add(jo);
		}
		return retVal;
	}
	
}
