/*
 * Checks a parsed EMSCA configuration before the server starts and fills in some derived
 * properties along the way. isValid runs each check in a fixed order, joined with short-circuit
 * &&, so the first failing check stops every later one and only its message is logged. Some checks
 * write into the shared Properties returned by conf: the HTTP host and port taken from the
 * hostport string, and the data directory path. Those values are only present once the matching
 * checks have run. The JAAS check also sets a JVM-wide system property that points at the JAAS
 * file.
 */
package com.tibco.messaging.emsca.internal;

import com.tibco.messaging.emsca.util.SecretCodec;
import com.tibco.messaging.emsca.util.StreamUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.eclipse.jetty.jaas.spi.DataSourceLoginModule;
import org.eclipse.jetty.jaas.spi.LdapLoginModule;
import org.eclipse.jetty.jaas.spi.PropertyFileLoginModule;

public class EMSCAConfigurationValidator implements ConfigurationConstants {
    /**
     * Configuration under check; its Properties object is read by every check and modified by the
     * setter checks.
     */
    EMSCAConfiguration conf;

    public EMSCAConfigurationValidator(EMSCAConfiguration conf) {
        this.conf = conf;
    }

    /**
     * Returns true only if every applicable check passes; because of the short-circuit chain, a
     * failure means later setters such as validateAndSetDataDirectory never run.
     */
    public boolean isValid() {
        boolean ok = true;
        if (hasHttpConfiguration()) {
            // Host and port are each parsed separately from the same hostport string, and each
            // stores its own derived property.
            ok = ok && validateAndSetHttpHost();
            ok = ok && validateAndSetHttpPort();
        } else {
            CentralAdminServer.logger.severe("Must provide --http option to configure the server.");
            ok = false;
        }
        ok = ok && validateJaasFile();
        ok = ok && validateJaasRoles();
        ok = ok && validateCryptoCodec();
        ok = ok && validateAndSetDataDirectory();
        // The SSL identity checks run only when the matching SSL settings are present; the policy
        // and task-count checks always run.
        if (EMSCAConfiguration.hasEmsSSLConfiguration(conf.getConfiguration())) {
            ok = ok && validateEmsSSL();
        }
        if (EMSCAConfiguration.hasEmscaSSLConfiguration(conf.getConfiguration())) {
            ok = ok && validateEmscaSSL();
        }
        ok = ok && validateSslPolicy();
        ok = ok && validateConcurrentTasks();
        return ok;
    }

    /**
     * The property value must exactly match the name of an SSL_POLICY constant, including case; a
     * missing value or any other spelling throws inside the try and is reported as a parse error.
     */
    private boolean validateSslPolicy() {
        Properties props = conf.getConfiguration();
        String v = props.getProperty("com.tibco.emsca.ssl.policy");
        try {
            SSL_POLICY pol = SSL_POLICY.valueOf(v);
            if (pol == null) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            CentralAdminServer.logger.severe("Error while parsing SSL Policy, expected REQUIRED, PREFERRED, or ANY.");
            return false;
        }
        return true;
    }

    private boolean validateConcurrentTasks() {
        Properties props = conf.getConfiguration();
        Object count = props.getProperty("com.tibco.emsca.concurrent.tasks");
        try {
            // A missing property leaves count null, so toString throws and is reported like a bad
            // number; "4" passes, while "0", "-3" and "abc" all fail.
            int v = Integer.parseInt(count.toString());
            if (1 > v) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            CentralAdminServer.logger.severe("Error while parsing concurrent tasks. Value should be a number greater than zero.");
            return false;
        }
        return true;
    }
    /**
     * The identity path is optional, but if it is set it must name an existing, readable regular
     * file; a missing password only warns and still returns true, because it can be entered on the
     * login page.
     */
    private boolean validateEmsSSL() {
        Properties props = conf.getConfiguration();
        String id = props.getProperty("com.tibco.ems.ssl.identity");
        if (id != null) {
            File idFile = new File(id);
            if (!validateFile(idFile)) {
                String m = "The identity file {0} does not exist or is not readable, or is not a file.";
                m = MessageFormat.format(m, id);
                CentralAdminServer.logger.severe(m);
                return false;
            }
        }
        String pass = props.getProperty("com.tibco.ems.ssl.password");
        if (pass == null) {
            String m = "The --ems-ssl-identity parameter or the com.tibco.ems.ssl.identity property was provided but no password was set using the --ems-ssl-password parameter or the com.tibco.ems.ssl.password property. The identity password is required in the login page.";
            CentralAdminServer.logger.warning(m);
        }
        return true;
    }

    /**
     * Same rules as the EMS identity check, applied to the HTTPS identity; a missing password is
     * again only a warning.
     */
    private boolean validateEmscaSSL() {
        Properties props = conf.getConfiguration();
        String id = props.getProperty("com.tibco.emsca.https.identity");
        if (id != null) {
            File idFile = new File(id);
            if (!validateFile(idFile)) {
                String m = "The identity file {0} does not exist or is not readable, or is not a file.";
                m = MessageFormat.format(m, id);
                CentralAdminServer.logger.severe(m);
                return false;
            }
        }
        String pass = props.getProperty("com.tibco.emsca.https.password");
        if (pass == null) {
            String m = "The --https-identity parameter or the com.tibco.emsca.https.identity property was provided but no password was set using the --https-password parameter or the com.tibco.emsca.https.password property. The identity password is required for EMSCA to provide HTTPS.";
            CentralAdminServer.logger.warning(m);
        }
        return true;
    }
    /**
     * Uses get rather than getProperty, so a hostport supplied only through the Properties
     * defaults is not seen here.
     */
    private boolean hasHttpConfiguration() {
        return conf.getConfiguration().get("com.tibco.emsca.http.hostport") != null;
    }
    /**
     * Null-tolerant; a path that exists but is a directory or is unreadable also returns false.
     */
    public static boolean validateFile(File f) {
        if (f == null || !f.exists() || !f.canRead() || !f.isFile()) {
            return false;
        }
        return true;
    }
    public static boolean validateDirectory(File dir) {
        if (dir == null || !dir.exists() || !dir.canRead() || !dir.isDirectory()) {
            return false;
        }
        return true;
    }
    private boolean validateEncryptPassword(String property, boolean isOptional) {
        Properties props = conf.getConfiguration();
        String v = props.getProperty(property);
        if (v != null) {
            try {
                v = SecretCodec.mangle(v);
                props.setProperty(property, v);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return isOptional;
    }
    /**
     * Splits at the first colon and fills empty parts with "*" or "8080": "9090" gives
     * ["*","9090"], "myhost" gives ["myhost","8080"], ":9090" gives ["*","9090"], "h:" gives
     * ["h","8080"]; null input gives [null,null].
     */
    private String[] parseHostPort(String hostPort) {
        String[] retVal = new String[2];
        if (hostPort != null) {
            int colon = hostPort.indexOf(':');
            if (colon == -1) {
                try {
                    int port = Integer.parseInt(hostPort);
                    retVal[0] = "*";
                    retVal[1] = String.valueOf(port);
                }
                catch (NumberFormatException ex) {
                    retVal[0] = hostPort;
                    retVal[1] = "8080";
                }
            }
            else {
                String left = hostPort.substring(0, colon);
                String right = hostPort.substring(colon+1);
                if ("".equals(left)) {
                    left = "*";
                }
                if ("".equals(right)){
                    right = "8080";
                }
                retVal[0] = left;
                retVal[1] = right;
            }
        }
        return retVal;
    }
    private boolean validateAndSetHttpHost() {
        Properties props = conf.getConfiguration();
        // Seeds localhost first, so the property holds that value unless a non-blank host is
        // parsed below.
        props.setProperty("com.tibco.emsca.http.host",
                "localhost");
        String hostAndPort = props
                .getProperty("com.tibco.emsca.http.hostport");
        try {
            String[] hp = parseHostPort(hostAndPort);
            // Rebuilds an http URL so java.net.URL does the host parsing; malformed input lands in
            // the catch below.
            URL u = new URL("http://" + hp[0] + ":" + hp[1] + "/");
            String host = u.getHost();
            // A blank host makes the check fail without logging a message.
            if (host != null && host.trim().length() > 0) {
                props.setProperty("com.tibco.emsca.http.host",
                        host);
            } else {
                return false;
            }
        } catch (MalformedURLException ex) {
            String m = "The http host couldn''t be parsed ''{0}''.";
            m = MessageFormat.format(m, hostAndPort);
            CentralAdminServer.logger.severe(m);
            return false;
        }
        return true;
    }
    private boolean validateAndSetHttpPort() {
        Properties props = conf.getConfiguration();
        String hostAndPort = props
                .getProperty("com.tibco.emsca.http.hostport");
        try {
            String[] hp = parseHostPort(hostAndPort);
            URL u = new URL("http://" + hp[0] + ":" + hp[1] + "/");
            int port = u.getPort();
            // Only ports 1 to 65535 are accepted and stored as com.tibco.emsca.http.port for later
            // use.
            if (port > 0 && port <= 65535) {
                props.setProperty("com.tibco.emsca.http.port",
                        String.valueOf(port));
                return true;
            }
            if (port < 0 || port > 65535) {
                String m = "{0} has an invalid port number {1}.";
                m = MessageFormat.format(m,
                        "com.tibco.emsca.http.hostport", port);
                CentralAdminServer.logger.severe(m);
            }
        } catch (MalformedURLException ex) {
            String m = "The http host/port couldn''t be parsed ''{0}''.";
            m = MessageFormat.format(m,
                    "com.tibco.emsca.http.hostport",
                    hostAndPort);
            CentralAdminServer.logger.severe(m);
        }
        return false;
    }
    private boolean validateJaasRoles() {
        /*
         * Validate if the admin and guest roles intersect
         */
        Set<String> admins = new HashSet<String>(conf.getAdminRoleNames());
        Set<String> guests = new HashSet<String>(conf.getGuestRoleNames());
        // Removes the guest roles from a copy of the admin roles; any shrink means overlap, e.g.
        // admins {a,b} and guests {b} leave {a}, and 1 != 2 fails the check.
        Set<String> t = new HashSet<String>(admins);
        t.removeAll(guests);
        if (t.size() != admins.size()) {
            String m = "Admin roles contains role names found "
                    + "in the guest roles.";
            CentralAdminServer.logger.severe(m);
            return false;
        }
        return true;
    }
    private boolean validateJaasFile() {
        // No JAAS file is allowed and passes; if one is given, it must be readable and must define
        // the "tibemsca" login entry.
        File f = this.conf.getJaasFile();
        if (f != null) {
            if (!validateFile(f)) {
                String m = "The JAAS file ''{0}'' does not exist or cannot be read.";
                m = MessageFormat.format(m, f.getAbsolutePath());
                CentralAdminServer.logger.severe(m);
                return false;
            }
            try {
                // The file is read as plain text only to warn about module package names from
                // older Jetty versions; neither a match nor a read failure fails validation.
                String conf = StreamUtilities.toString(new FileReader(f));
                if (conf.indexOf("org.mortbay.jetty.plus.jaas") != -1
                        || conf.indexOf("org.eclipse.jetty.plus.jaas") != -1) {
                    CentralAdminServer.logger.warning("The Jetty JAAS modules bundled with EMSCA have been upgraded to Jetty 9.");
                    CentralAdminServer.logger.warning("Your JAAS configuration seem to reference old drivers. Currently bundled modules include:");
                    CentralAdminServer.logger.warning("\t" + LdapLoginModule.class.getCanonicalName());
                    CentralAdminServer.logger.warning("\t" + DataSourceLoginModule.class.getCanonicalName());
                    CentralAdminServer.logger.warning("\t" + PropertyFileLoginModule.class.getCanonicalName());
                    CentralAdminServer.logger.warning("If JAAS module fails to load please insure you are specifying the correct driver.");
                }
            } catch (Exception ex) {
                String m = "The JAAS file ''{0}'' couldn''t be inspected for JAAS modules.";
                m = MessageFormat.format(m, f.getAbsolutePath());
                CentralAdminServer.logger.warning(m);
            }
            // The system property has to be set before Configuration.getConfiguration so that the
            // default JAAS provider loads this file; it stays set for the whole JVM.
            System.setProperty("java.security.auth.login.config", f.getAbsolutePath());
            Configuration config = Configuration.getConfiguration();
            AppConfigurationEntry[] entries = config.getAppConfigurationEntry("tibemsca");
            // Fails when the file has no "tibemsca" entry, because logins look up that entry name.
            if (entries == null || entries.length == 0) {
                String m = "JAAS file {0} doesn''t contain a login configuration for \"tibemsca\".";
                m = MessageFormat.format(m, f.getAbsoluteFile());
                CentralAdminServer.logger.severe(m);
                return false;
            }
        }
        return true;
    }
    private boolean validateCryptoCodec() {
        try {
            // Hashes a fixed sample value only to find out whether the codec can run in this
            // environment; the result is discarded.
            SecretCodec.hash("foo");
            return true;
        } catch (Exception ex) {
            String m = "Exception while attempting to encode passwords. "
                    + "Your environment may be missing required libraries.";
            CentralAdminServer.logger.log(Level.SEVERE, m, ex);
        }
        return false;
    }
    private boolean validateAndSetDataDirectory() {
        Properties props = conf.getConfiguration();
        String dataDirPath = props.getProperty("com.tibco.emsca.data.dir");
        File dir = null;
        boolean dataOk = false;
        // A null or empty path skips the probe and leaves dataOk false, so the error below is
        // logged.
        if (dataDirPath != null && !dataDirPath.isEmpty()) {
            dir = new File(dataDirPath);
            if (dir.exists() && dir.isDirectory() && dir.canRead()) {
                // probe writability with a temporary test file
                File f = new File(dir, "test.tst");
                try {
                    // Deletes a leftover test.tst first; if that delete fails, no write is
                    // attempted and the directory is treated as not writable.
                    if (!f.exists() || f.exists() && f.delete()) {
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write('t');
                        fos.close();
                        // Writability is proved only by the file existing after the write; an
                        // IOException skips this and leaves dataOk false.
                        dataOk = f.exists();
                    }
                } catch (IOException e) {
                } finally {
                    // Cleanup runs whether or not the write worked; a failed delete is logged at
                    // finest and does not change the result.
                    if (f.exists() && !f.delete()) {
                        String m = "Failed to delete test file {0} while validating if data directory is writable.";
                        m = MessageFormat.format(m, f.getAbsolutePath());
                        CentralAdminServer.logger.finest(m);
                    }
                }
            }
        }
        if (!dataOk) {
            String m = "The data directory ''{0}'' does not exist or cannot "+
                "be read/written or is not a directory.";
            m = MessageFormat.format(m, dataDirPath);
            CentralAdminServer.logger.severe(m);
        } else {
            // Writes back the same path it read, so the property stays set after a successful
            // check.
            props.setProperty("com.tibco.emsca.data.dir", dataDirPath);
        }
        return dataOk;
    }
}
