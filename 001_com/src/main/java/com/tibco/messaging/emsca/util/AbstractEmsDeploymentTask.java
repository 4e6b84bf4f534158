/*
 * Deploys one server's configuration in three steps. approveDeployment validates the model.
 * prepareDeployment turns the model into bytes and looks up the listens that reach the server.
 * deploy pushes those bytes over a leased connection, and it runs prepareDeployment itself when no
 * configuration is held yet. Subclasses only supply the model through loadModel, which model()
 * loads once and caches. Each failure goes through fail, which adds a record and clears isOK, so
 * approveDeployment and deploy, which both return isOK, also report earlier failures. deploy
 * writes the collected records to <server>.log in the deployment's target directory.
 */
package com.tibco.messaging.emsca.util;

import com.tibco.messaging.emsca.DeploymentManager;
import com.tibco.messaging.emsca.DeploymentStatus;
import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.internal.EmsConnections;
import com.tibco.messaging.emsca.internal.EmsLeasedConnection;
import com.tibco.messaging.emsca.model.EmsServerModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The deployment of one configuration to its EMS server: approval (the model validates), preparation
 * (the configuration and the server's EMSCA listens are at hand), then the push of the configuration,
 * whose log is written to &lt;deployment folder&gt;/&lt;server&gt;.log.
 */
public abstract class AbstractEmsDeploymentTask implements Comparable<AbstractEmsDeploymentTask> {

    protected final DeploymentManager deployManager;
    protected final String serverName;
    protected final String deploymentName;
    protected final DeploymentStatus deployment;

    /** false once a step failed */
    public boolean isOK = true;
    /**
     * Both flags are copied from the connection after a push. They stay false until deploy reaches
     * the server.
     */
    protected boolean restartRequired;
    protected boolean jsonModified;
    /**
     * A Vector because records are appended here and can be read through getLog, which hands out
     * this list itself rather than a copy.
     */
    protected final List<LogRecord> log = new Vector<LogRecord>();
    private EmsServerModel model;
    private byte[] configuration;
    private List<String> listens;

    protected AbstractEmsDeploymentTask(DeploymentManager deployManager, String serverName, String deploymentName,
                                        DeploymentStatus deployment) {
        this.deployManager = deployManager;
        this.serverName = serverName;
        this.deploymentName = deploymentName;
        this.deployment = deployment;
    }

    /** The configuration to deploy. */
    protected abstract EmsServerModel loadModel() throws IOException;

    /**
     * If loadModel throws, the field stays null, so the next step tries to load again.
     */
    private EmsServerModel model() throws IOException {
        if (model == null) {
            model = loadModel();
        }
        return model;
    }

    protected void log(Level level, String message) {
        log.add(new LogRecord(level, message));
    }

    /**
     * Records the failure both in this task's log and in the server-wide logger, prefixed with the
     * server name. It always returns false so callers can return its result directly.
     */
    private boolean fail(String message, Throwable cause) {
        LogRecord r = new LogRecord(Level.SEVERE, message);
        r.setThrown(cause);
        log.add(r);
        CentralAdminServer.logger.log(Level.WARNING, serverName + ": " + message, cause);
        isOK = false;
        return false;
    }

    /** The configuration validates without errors. */
    public boolean approveDeployment() {
        try {
            List<ValidationResult> problems = model().validate();
            // Every error-level result is recorded, not just the first. Warnings and lower levels
            // do not block approval.
            for (ValidationResult r : problems) {
                if (r.getLevel() == ValidationResult.Level.ERROR) {
                    fail(MessageFormat.format("Validation error: {0}", r.getIssue()), null);
                }
            }
            // isOK also reflects failures from before this call, so an earlier failure keeps
            // approval from being logged.
            if (isOK) {
                log(Level.INFO, MessageFormat.format("Configuration of ''{0}'' approved.", serverName));
            }
            return isOK;
        } catch (Exception e) {
            return fail(MessageFormat.format("Unable to validate the configuration of ''{0}'': {1}", serverName, e.getMessage()), e);
        }
    }

    /** The configuration's bytes and the listens EMSCA reaches the server through. */
    public boolean prepareDeployment() {
        try {
            // The bytes are kept here. deploy uses their presence to decide whether preparation is
            // still needed.
            configuration = model().toByteArray();
            listens = getConnections().getDeploymentListensFor(serverName);
            // With no listen there is no way to reach the server, so this is a failure. The
            // configuration bytes are still kept.
            if (listens.isEmpty()) {
                return fail(MessageFormat.format("''{0}'' has no listen that EMSCA may connect to.", serverName), null);
            }
            log(Level.INFO, MessageFormat.format("Deployment to ''{0}'' prepared.", serverName));
            return true;
        } catch (IOException e) {
            return fail(MessageFormat.format("Unable to prepare the deployment to ''{0}'': {1}", serverName, e.getMessage()), e);
        }
    }

    private EmsConnections getConnections() {
        return deployManager.getServer().getBackbone().getConnections();
    }

    /**
     * Pushes the configuration to the server.
     *
     * @param forced overwrite the server's configuration even if it changed since EMSCA read it
     */
    public boolean deploy(boolean forced) {
        // Preparation happens here only when approve/prepare were not called. If it fails, the log
        // is still written before returning.
        if (configuration == null && !prepareDeployment()) {
            writeLog();
            return false;
        }
        EmsConnections connections = getConnections();
        EmsLeasedConnection connection = null;
        try {
            // The connection is leased for the user who last deployed and is limited to the
            // listens found in prepareDeployment.
            connection = connections.leaseConnection(deployment.getLastDeployedBy(), serverName, listens);
            connection.connect();
            boolean ok = connection.setServerConfiguration(configuration, forced);
            // The connection's own records are merged into this log whether or not the server
            // accepted the configuration.
            log.addAll(connection.getConnectionLog());
            restartRequired = connection.isRestartRequired();
            jsonModified = connection.isJsonModified();
            if (ok) {
                log(Level.INFO, MessageFormat.format("Deployed the configuration to ''{0}''.", serverName));
            } else {
                fail(MessageFormat.format("''{0}'' did not accept the configuration.", serverName), null);
            }
        } catch (Exception e) {
            // The lease may have succeeded before connect or the push threw, so its records are
            // kept for the log file.
            if (connection != null) {
                log.addAll(connection.getConnectionLog());
            }
            fail(MessageFormat.format("Unable to deploy to ''{0}'': {1}", serverName, e.getMessage()), e);
        } finally {
            // Runs on success and failure alike, so a leased connection is always handed back.
            if (connection != null) {
                connections.releaseConnection(connection);
            }
        }
        // Reached on every path after the push attempt, so the file also holds the failure
        // records.
        writeLog();
        return isOK;
    }

    /** Writes the log to the deployment's folder, as &lt;server&gt;.log. */
    private void writeLog() {
        File dir = deployment.getTargetDirectory();
        if (dir == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder();
        // Copying the Vector first gives a fixed snapshot to format while other threads may still
        // append. Each line has the local time, the level and the message.
        for (LogRecord r : new ArrayList<LogRecord>(log)) {
            sb.append(format.format(new Date(r.getMillis()))).append(' ').append(r.getLevel()).append(' ')
              .append(r.getMessage()).append('\n');
        }
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            // The file is replaced on each write, so it holds the whole log as of this call.
            StreamUtilities.write(new File(dir, serverName + ".log"), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CentralAdminServer.logger.log(Level.WARNING, "Unable to write the deployment log of " + serverName, e);
        }
    }

    public boolean isOK() {
        return isOK;
    }

    public boolean isFailed() {
        return !isOK;
    }

    public boolean requiresRestart() {
        return restartRequired;
    }

    public boolean isJsonModified() {
        return jsonModified;
    }

    public String getServerName() {
        return serverName;
    }

    /** @return the path of the server's deployment log */
    public String getServerLogLink() {
        // For deployment "d1" and server "srv" this returns "/deployments/d1/logs/srv".
        return "/deployments/" + deploymentName + "/logs/" + serverName;
    }

    public List<LogRecord> getLog() {
        return log;
    }

    @Override
    public int compareTo(AbstractEmsDeploymentTask other) {
        // Tasks sort by server name alone, so two tasks for the same server compare as 0.
        return serverName.compareTo(other.serverName);
    }
}
