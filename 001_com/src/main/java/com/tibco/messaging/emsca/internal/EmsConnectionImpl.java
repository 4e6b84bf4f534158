/*
 * Holds one administrative session to a messaging server, chosen from a list of URLs, and uses it
 * to read and apply that server's configuration. connect() must succeed before the configuration
 * methods or getTraceBuffer() are called, since only connect() sets admin and traceBuffer.
 * Connection, configuration and trace messages all collect in one LogRecord list that callers read
 * through getConnectionLog(). setServerConfiguration() also records restartRequired and
 * jsonModified, which the two flag getters report until the next call. Credentials come from the
 * central admin server's JAAS realm when security is enabled, and are unmangled just before they
 * are used.
 */
package com.tibco.messaging.emsca.internal;

import com.tibco.messaging.emsca.GUIServerBackbone;
import com.tibco.messaging.emsca.util.SecretCodec;
import com.tibco.tibjms.admin.Configuration;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.StateInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.tibco.tibjms.admin.TibjmsAdminJsonFileModifiedException;

import java.io.IOException;
import java.net.ConnectException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class EmsConnectionImpl implements EmsConnection {
    
    /**
     * Null while disconnected; connect() returns early when it is set, and disconnect() clears it.
     */
    private TibjmsAdmin admin;
    private GUIServerBackbone backbone;
    private String user;
    private List<String> urls;
    private String displayName;
    /**
     * Shared by connection, configuration and trace messages; getServerConfiguration(boolean)
     * clears it, while setServerConfiguration appends to it.
     */
    private List<LogRecord> log = new ArrayList<LogRecord>();
    /**
     * Created only after a successful connect to an active server.
     */
    private TraceBuffer traceBuffer;
    private boolean restartRequired;
    private boolean jsonModified;
    
    public EmsConnectionImpl(String displayName, GUIServerBackbone backbone, String user, List<String> urls) {
        this.displayName = displayName;
        this.user = user;
        this.backbone = backbone;
        this.urls = urls;
    }
    
    @Override
    public boolean connect() throws IOException {
        if (admin != null) {
            return true;
        }
        // With no user, or the user "anyone", and no JAAS realm, the session falls back to the
        // user "admin".
        if (((user == null) || ("anyone".equals(user))) && (backbone.getCentralAdminServer().getJAASRealm() == null)) {
            user = "admin";
        }
        // Both credentials are null when security is disabled, because getCredentialProvider()
        // then returns null.
        String pass = getPassCredential();
        String certPass = getCertificateCredential();
        boolean connectedToStandbyServer = false;
        boolean didConnect = false;
        for (String url : urls) {
            try {
                if (url.startsWith("ssl://")) {
                    Map sslConf = backbone.getCentralAdminServer().getConfiguration().getSSLConfigurationMap();
                    // Unmangle the password
                    String mangledPass = (String) sslConf.get("com.tibco.tibjms.ssl.password");
                    sslConf.put("com.tibco.tibjms.ssl.password",SecretCodec.unmangle(mangledPass));
                    // A certificate password stored for this user during login replaces the SSL
                    // password taken from the configuration.
                    if (certPass != null) {
                        sslConf.put("com.tibco.tibjms.ssl.password",SecretCodec.unmangle(certPass));
                    }
                    admin = new TibjmsAdmin(url,user,SecretCodec.unmangle(pass),sslConf);
                } else {
                    admin = new TibjmsAdmin(url,user,SecretCodec.unmangle(pass));
                }
                
                ServerInfo info = admin.getInfo();
                // state bit 4 marks the active server of a fault tolerant pair
                if ((info.getStateObj().get() & 4) != 4) {
                    // Reaching a standby is remembered so the final error can say why no session
                    // was kept, even if a later URL then fails outright.
                    connectedToStandbyServer = true;

                    String m = "The server ''{0}'' via ''{1}'' is not currently in active state, EMSCA will not interact with it.";
                    m = MessageFormat.format(m, displayName, url);
                    LogRecord r = new LogRecord(Level.WARNING,m);
                    addConnectionLogRecord(r);
                    // disconnect() closes the session and sets admin to null, so the next URL
                    // starts fresh and connect() does not treat a standby session as connected.
                    disconnect();
                    continue;
                }
                didConnect = true;
                traceBuffer = new TraceBuffer(admin);
                
                final String m = "Connected to ''{0}'' via ''{1}''.";
                final String msg = MessageFormat.format(m, displayName, url);
                addConnectionLogRecord(new LogRecord(Level.FINEST,msg));
                break;
            } catch (TibjmsAdminException e) {
                final String m = "Failed to connect to ''{0}'' via ''{1}'' as user ''{2}'': {3}";
                final String msg = MessageFormat.format(m, displayName,url,user,e.getMessage());
                LogRecord r = new LogRecord(Level.WARNING,msg);
                r.setThrown(e);
                addConnectionLogRecord(r);
                // Closing here keeps admin null after a failure partway through, such as getInfo()
                // throwing after the session has opened.
                disconnect();
            }
        }
        // An empty URL list, such as one emptied by the SSL-required filter, skips the loop and
        // ends here.
        if (!didConnect) {
            if (connectedToStandbyServer) {
                throw new ConnectException("Unable to connect to a fault tolerant server in active state.");
            }
            throw new ConnectException("Unable to connect to the ems server");
        }
        // Always true here, because every failure path above throws.
        return didConnect;
    }

    /* (non-Javadoc)
     * @see com.tibco.messaging.emsca.internal.EmsConnection#isAppliance()
     */
    @Override
    public boolean isAppliance() throws IOException {
        // Without a session this answers false instead of connecting; a null StateInfo also counts
        // as false.
        if (admin != null) {
            try {
                StateInfo stateInfo = admin.getStateInfo();
                if (stateInfo == null) {
                    return false;
                }
                return stateInfo.isAppliance();
              } catch (TibjmsAdminException ex) {
                  throw new IOException(ex.getMessage(),ex);
              }
            }
        return false;
    }

    /* (non-Javadoc)
     * @see com.tibco.messaging.emsca.internal.EmsConnection#disconnect()
     */
    @Override
    public void disconnect() {
        // Failures while closing are logged, not thrown; admin stays set when close() throws,
        // because the assignment comes after it.
        if (admin != null) {
            try {
                admin.close();
                admin = null;
                
                final String m = "Disconnected from ''{0}''.";
                final String msg = MessageFormat.format(m, displayName);
                addConnectionLogRecord(new LogRecord(Level.FINEST,msg));
            } catch (TibjmsAdminException e) {
                final String m = "Exception while closing connection to {0}.";
                final String msg = MessageFormat.format(m, displayName);
                LogRecord r = new LogRecord(Level.WARNING,msg);
                r.setThrown(e);
                addConnectionLogRecord(r);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.tibco.messaging.emsca.internal.EmsConnection#getServerConfiguration()
     */
    @Override
    public byte[] getServerConfiguration() throws IOException {
        return getServerConfiguration(true);
    }
    
    /* (non-Javadoc)
     * @see com.tibco.messaging.emsca.internal.EmsConnection#getServerConfiguration(boolean)
     */
    @Override
    public byte[] getServerConfiguration(boolean reset) throws IOException {
        try {
            try {
                // Server-side logging is switched on around the read so the trace lines it
                // produces can be collected below.
                traceBuffer.enableLogging();
                byte[] bytes = admin.getConfiguration(reset).getAsBytes();

                // The connection log is replaced, not appended to, so earlier connect messages are
                // dropped once a configuration is read.
                log.clear();
                String[] traceBuffer = admin.getTraceBuffer(true);
                if (traceBuffer != null) {
                    for (String line : traceBuffer) {
                        LogRecord r = new LogRecord(Level.INFO, line);
                        log.add(r);
                    }
                }

                return bytes;
            } finally {
                // This refers to the TraceBuffer field, because the local array with the same name
                // is scoped to the inner try block.
                traceBuffer.disableLogging();
            }
        } catch (TibjmsAdminException e) {
              // Failures from enabling logging, reading, or disabling logging are all logged as
              // SEVERE and rethrown as IOException.
              CentralAdminServer.logger.log(Level.SEVERE,e.getMessage(),e);
              throw new IOException(e.getMessage(),e);
          }
    }

    /* (non-Javadoc)
     * @see com.tibco.messaging.emsca.internal.EmsConnection#setServerConfiguration(byte[], boolean)
     */
    @Override
    public boolean setServerConfiguration(byte[] data, boolean forced) throws IOException {
        boolean ok = false;
        // Both flags are reset first, so a failed call never reports the outcome of an earlier
        // one.
        restartRequired = false;
        jsonModified = false;
        
        try {
            traceBuffer.enableLogging();

            Configuration conf = admin.createConfiguration();
            conf.set(data);
            // forced selects forceConfiguration; otherwise synchronizeConfiguration applies the
            // data.
            if(forced) {
            	admin.forceConfiguration(conf);
            } else {
            	admin.synchronizeConfiguration(conf);
            }
            ok = true;
        } catch (TibjmsAdminJsonFileModifiedException e) {
        	// The JSON-file-modified case sets jsonModified and logs only the message, without the
        	// throwable.
        	LogRecord r = new LogRecord(Level.SEVERE, e.getMessage());
            log.add(r);
            jsonModified = true;
        } catch (TibjmsAdminException e) {
            // Other admin failures are logged with their throwable and leave ok false, so the
            // method reports failure through its return value rather than by throwing.
            LogRecord r = new LogRecord(Level.SEVERE, e.getMessage());
            r.setThrown(e);
            log.add(r);
        } finally {
        	String [] buf = traceBuffer.getTraceBuffer();
        	if (buf != null) {
        		// Trace lines are appended only when there are at most 30 of them; a longer buffer
        		// adds none.
        		if(buf.length <= 30)
                    log.addAll(traceBufferAsJSON(buf));
        	}
            // The restart check runs only after a successful apply; if it fails, the failure is
            // logged and restartRequired stays false.
            if (ok) {
                try {
                    restartRequired = admin.isRestartRequired();
                    if (restartRequired) {
                        log.add(new LogRecord(Level.INFO, MessageFormat.format("{0} requires a restart.", displayName)));
                    }
                } catch (TibjmsAdminException e) {
                    final String m = "Exception while checking if restart is required {0}.";
                    final String msg = MessageFormat.format(m, displayName);
                    LogRecord r = new LogRecord(Level.SEVERE,msg);
                    r.setThrown(e);
                    log.add(r);
                }
            }
            try {
                // An error here is logged instead of thrown, so the result computed above is still
                // returned.
                traceBuffer.disableLogging();
            } catch (TibjmsAdminException e) {
                final String m = "Exception disabling logging for {0}.";
                final String msg = MessageFormat.format(m, displayName);
                LogRecord r = new LogRecord(Level.SEVERE,msg);
                r.setThrown(e);
                log.add(r);
            }
        }
        return ok;
    }
    
    /**
     * Each record goes both to the central logger and to this connection's own log.
     */
    private void addConnectionLogRecord(LogRecord r) {
    	CentralAdminServer.logger.log(r);
    	log.add(r);
    }

    /**
     * Returns null when security is disabled; otherwise it looks up the provider for the current
     * user, whom connect() may already have changed to "admin".
     */
    private CredentialProvider getCredentialProvider() throws IOException {
        CentralAdminServer ca = backbone.getCentralAdminServer();
        if (ca.getConfiguration().isSecurityEnabled()) {
            EMSCAJAASRealm jaasRealm = ca.getJAASRealm();
            return jaasRealm.getCredentialProvider(user);
        }
        return null;
    }
    
    private String getPassCredential() throws IOException {
        CredentialProvider cp = getCredentialProvider(); 
        if (cp != null) {
            return cp.getCredentials();
        }
        return null;
    }
    
    private String getCertificateCredential() throws IOException {
    	CredentialProvider cp = getCredentialProvider(); 
        if (cp != null) {
            return cp.getCertificateCredentials();
        }
        return null;
    }
    
    /**
     * Wraps each trace line in an INFO record; a null array gives an empty list.
     */
    private List<LogRecord> traceBufferAsJSON(String[] log) {
        List<LogRecord> retVal = new ArrayList<LogRecord>();
        if (log != null) {
            for (String aLog : log) {
                retVal.add(new LogRecord(Level.INFO,aLog));
            }
        }
        return retVal;
    }    
    
    /* (non-Javadoc)
     * @see com.tibco.messaging.emsca.internal.EmsConnection#isRestartRequired()
     */
    @Override
    public boolean isRestartRequired() {
        return restartRequired;
    }

    /* (non-Javadoc)
     * @see com.tibco.messaging.emsca.internal.EmsConnection#isJsonModified()
     */
    @Override
    public boolean isJsonModified() {
        return jsonModified;
    }

    /* (non-Javadoc)
     * @see com.tibco.messaging.emsca.internal.EmsConnection#getConnectionLog()
     */
    @Override
    public List<LogRecord> getConnectionLog() {
        // Returns the live list itself, so callers see later additions and clears.
        return log;
    }

    /* (non-Javadoc)
     * @see com.tibco.messaging.emsca.internal.EmsConnection#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    /* (non-Javadoc)
     * @see com.tibco.messaging.emsca.internal.EmsConnection#getTraceBuffer()
     */
    @Override
    public String[] getTraceBuffer() {
        // Needs a prior successful connect(), because traceBuffer is unset before that.
        return traceBuffer.getTraceBuffer();
    }
    
    /* (non-Javadoc)
     * @see com.tibco.messaging.emsca.internal.EmsConnection#getTibjmsAdmin()
     */
    @Override
    public TibjmsAdmin getTibjmsAdmin() {
        return admin;
    }
}
