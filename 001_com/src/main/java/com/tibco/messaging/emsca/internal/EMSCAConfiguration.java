/*
 * Wraps the Properties produced at startup and answers typed questions about them: ports and
 * counts as ints, paths as Files, role lists as sets, and the EMS SSL settings as a map of tibjms
 * property names. The constructor keeps the given Properties object itself and rewrites two
 * password entries in place. It passes the EMS SSL password through SecretCodec.mangle and the
 * HTTPS keystore password through SecretCodec.unmangle, so every later read sees the converted
 * values. The directory and keystore getters check the file system on each call and log SEVERE on
 * problems.
 */
package com.tibco.messaging.emsca.internal;

import com.tibco.messaging.emsca.util.SecretCodec;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The raw configuration of the EMSCA. This provides access to the attributes.
 */
public class EMSCAConfiguration implements ConfigurationConstants {

    private static final long serialVersionUID = 1L;

    private Properties configuration;
    private CentralAdminServer server;

    /**
     * The Properties passed in are modified, so the caller's object also holds the converted
     * passwords afterwards.
     */
    public EMSCAConfiguration(CentralAdminServer emsca, Properties configuration) {
        this.server = emsca;
        this.configuration = configuration;
        manglePasswords(configuration);
        unmangleKeyStorePasswords();
    }

    private void manglePasswords(Properties configuration) {
        String[] toMangle = {"com.tibco.ems.ssl.password"};
        for (String k : toMangle) {
            mangle(k);
        }
    }

    private void unmangleKeyStorePasswords() {
        String[] tounMangle = {"com.tibco.emsca.https.password"};
        for (String k : tounMangle) {
            unmangle(k);
        }
    }

    /**
     * Replaces the value with its SecretCodec.mangle form. A missing key stays absent, and on
     * IOException the original value stays and the error is logged.
     */
    private void mangle(String property) {
        String v = (String) configuration.get(property);
        if (v != null) {
            try {
                v = SecretCodec.mangle(v);
                configuration.put(property, v);
            } catch (IOException e) {
                CentralAdminServer.logger.log(Level.SEVERE, "Exception while mangling.", e);
            }
        }
    }

    /**
     * Same pattern as mangle, but through SecretCodec.unmangle.
     */
    private void unmangle(String property) {
        String v = (String) configuration.get(property);
        if (v != null) {
            try {
                v = SecretCodec.unmangle(v);
                configuration.put(property, v);
            } catch (IOException e) {
                CentralAdminServer.logger.log(Level.SEVERE, "Exception while unmangling.", e);
            }
        }
    }

    public CentralAdminServer getCentralAdminServer() {
        return server;
    }

    public Properties getConfiguration() {
        return configuration;
    }

    /**
     * Enum.valueOf needs the exact constant name. A missing policy throws NullPointerException,
     * and an unknown or differently cased name throws IllegalArgumentException.
     * ConfigurationParser supplies "ANY" by default.
     */
    public SSL_POLICY getSslPolicy() {
        return SSL_POLICY.valueOf((String) configuration.get("com.tibco.emsca.ssl.policy"));
    }

    /**
     * Boolean.parseBoolean treats a missing value as false and only "true", in any case, as true.
     * getProperties writes "true" when -h is selected.
     */
    public boolean wantsUsage() {
        String v = configuration.getProperty("com.tibco.emsca.help");
        return Boolean.parseBoolean(v);
    }

    /**
     * Secure mode depends only on a non-empty HTTPS identity; the keystore file itself is checked
     * in getEmscaSSLStore.
     */
    public boolean isEMSCASecure() {
        String v = configuration.getProperty("com.tibco.emsca.https.identity");
        return v != null && !v.isEmpty();
    }

    /**
     * getHttpHost substitutes "*" for a missing host, so this returns true on every call.
     */
    public boolean wantsHttpConnector() {
        return getHttpHost() != null;
    }

    /**
     * Reads com.tibco.emsca.http.host and falls back to "*" with a warning when it is unset or
     * empty.
     */
    public String getHttpHost() {
        String host = configuration.getProperty("com.tibco.emsca.http.host");
        if (host == null || "".equals(host)) {
            CentralAdminServer.logger.log(Level.WARNING, "Defaulting http host to * (all interfaces)");
            host = "*";
        }
        return host;
    }

    /**
     * A missing or empty port falls back to 8080. A non-numeric value throws NumberFormatException
     * from toInt.
     */
    public int getHttpPort() {
        String port = configuration.getProperty("com.tibco.emsca.http.port");
        if (port == null || "".equals(port)) {
            CentralAdminServer.logger.log(Level.WARNING, "Defaulting http port to 8080");
            port = "8080";
        }
        return toInt(port);
    }

    /**
     * Null yields -1. Any other string goes to Integer.parseInt unchecked, so "abc" or "" throws.
     */
    private int toInt(String v) {
        int retVal = -1;
        if (v != null) {
            retVal = Integer.parseInt(v);
        }
        return retVal;
    }

    public int getMaxDeployments() {
        String v = configuration.getProperty("com.tibco.emsca.max.deployments", "-1");
        return toInt(v);
    }

    public int getConcurrentTaskCount() {
        String v = configuration.getProperty("com.tibco.emsca.concurrent.tasks", "10");
        return toInt(v);
    }

    public boolean isValid() {
        EMSCAConfigurationValidator v = new EMSCAConfigurationValidator(this);
        return v.isValid();
    }

    public boolean isSecurityEnabled() {
        return getJaasFile() != null;
    }

    public boolean isDisableJaasGroups() {
        return false;
    }

    public File getJaasFile() {
        String fn = configuration.getProperty("com.tibco.emsca.jaas");
        if (fn != null) {
            return new File(fn);
        }
        return null;
    }

    /**
     * The checks only log. The File is returned even if it is missing, not a directory, or not
     * readable or writable; null comes back only when the property is unset or empty.
     */
    public File getDataDirectory() {
        String dn = configuration.getProperty("com.tibco.emsca.data.dir");
        File retVal = null;
        if (dn != null && !dn.isEmpty()) {
            retVal = new File(dn);
        }
        if (retVal == null || !retVal.exists() || !retVal.isDirectory() || !retVal.canRead() || !retVal.canWrite()) {
            if (dn == null) {
                dn = "null";
            }
            Logger logger = Logger.getLogger("com.tibco.messaging.emsca");
            String format = "The data directory ''{0}'' does not exist or is not readable or writable.";
            logger.log(Level.SEVERE, format, new String[]{dn});
        }
        return retVal;
    }

    public File getWorkingDataDirectory() {
        return getSubDir("working");
    }

    /**
     * Creates the named subdirectory of the data directory on first use, for example data/working.
     * Returns null if the data directory is unset or mkdirs fails.
     */
    private File getSubDir(String name) {
        File data = getDataDirectory();
        if (data != null) {
            File retVal = new File(data, name);
            if (!retVal.exists()) {
                if (!retVal.mkdirs()) {
                    Logger logger = Logger.getLogger("com.tibco.messaging.emsca");
                    String format = "Unable to create directory {0}.";
                    logger.log(Level.SEVERE, format, new String[]{retVal.getAbsolutePath()});
                    return null;
                }
            }
            return retVal;
        }
        return null;
    }

    public boolean hasEmsSSLConfiguration() {
        return hasEmsSSLConfiguration(configuration);
    }

    /**
     * Counts as configured when either the EMS identity key or the EMS password key is present,
     * even if the other is missing.
     */
    public static boolean hasEmsSSLConfiguration(Properties props) {
        return (props.get("com.tibco.ems.ssl.identity") != null || props.get("com.tibco.ems.ssl.password") != null);
    }

    public static boolean hasEmscaSSLConfiguration(Properties props) {
        return (props.get("com.tibco.emsca.https.identity") != null || props.get("com.tibco.emsca.https.password") != null);
    }

    /**
     * Unlike getDataDirectory, this returns null whenever the path is missing, empty, does not
     * exist or cannot be read.
     */
    public File getEmscaSSLStore() {
        String dn = configuration.getProperty("com.tibco.emsca.https.identity");
        File retVal = null;
        if (dn != null && !dn.isEmpty()) {
            retVal = new File(dn);
        }
        if (retVal == null || !retVal.exists() || !retVal.canRead()) {
            if (dn == null) {
                dn = "null";
            }
            Logger logger = Logger.getLogger("com.tibco.messaging.emsca");
            String format = "The data directory ''{0}'' does not exist or is not readable.";
            logger.log(Level.SEVERE, format, new String[]{dn});
            retVal = null;
        }
        return retVal;
    }

    public String getEmscaSSLStorePassword() {
        return configuration.getProperty("com.tibco.emsca.https.password");
    }

    public String getEmsSSLCiphers() {
        return configuration.getProperty("com.tibco.ems.ssl.ciphers");
    }

    /**
     * True only when an EMS identity is set without a password: hasEmsSSLConfiguration holds and
     * the password is null, so the identity must be the entry present.
     */
    public boolean requiresSSLCertificatePassword() {
        String pass = configuration.getProperty("com.tibco.ems.ssl.password");
        return hasEmsSSLConfiguration() && pass == null;
    }

    /**
     * The password is passed along only together with an identity, and it is the value left by the
     * constructor's mangle step. Ciphers are passed through as one string whenever set.
     */
    public Map getSSLConfigurationMap() {
        Map retVal = new HashMap();
        Properties props = getConfiguration();

        // Hostname verification is turned off for EMS SSL connections
        retVal.put("com.tibco.tibjms.ssl.enable_verify_hostname", Boolean.FALSE);
        retVal.put("com.tibco.tibjms.ssl.enable_verify_host", Boolean.FALSE);

        String identity = props.getProperty("com.tibco.ems.ssl.identity");
        if (identity != null) {
            retVal.put("com.tibco.tibjms.ssl.identity", identity);

            String pass = props.getProperty("com.tibco.ems.ssl.password");
            if (pass != null) {
                retVal.put("com.tibco.tibjms.ssl.password", pass);
            }
        }

        String cipherSpecs = getEmsSSLCiphers();
        if (cipherSpecs != null) {
            retVal.put("com.tibco.tibjms.ssl.cipher_suites", cipherSpecs);
        }

        return retVal;
    }

    /**
     * Splits on a regular expression, trims each part and drops empty ones, and duplicates
     * collapse in the set. Example: " emsca-admin, ops ,,ops" gives {emsca-admin, ops}, and null
     * gives an empty set.
     */
    private Set<String> split(String v, String separator) {
        Set<String> retVal = new HashSet<String>();
        if (v != null) {
            String[] values = v.split(separator);
            for (String s : values) {
                s = s.trim();
                if (s.length() > 0) {
                    retVal.add(s);
                }
            }
        }
        return retVal;
    }

    /**
     * ConfigurationParser defaults this to emsca-admin and the guest list to emsca-guest. A
     * comma-separated list lets several roles share one level.
     */
    public Set<String> getAdminRoleNames() {
        String v = getConfiguration().getProperty("com.tibco.emsca.jaas.admin.roles");
        return split(v, ",");
    }

    public Set<String> getGuestRoleNames() {
        String v = getConfiguration().getProperty("com.tibco.emsca.jaas.guest.roles");
        return split(v, ",");
    }

}
