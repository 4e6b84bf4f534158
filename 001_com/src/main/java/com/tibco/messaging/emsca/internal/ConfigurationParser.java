/*
 * Builds the startup Properties in three layers over a fixed table of ConfigurationDescriptor
 * entries keyed by property name: built-in defaults, then a properties file, then command-line
 * flags, each later layer overwriting values set before it. The static loadConfigurations runs the
 * whole sequence in the private constructor and then returns getProperties. The descriptor map is
 * the only shared state, and both file and flag parsing resolve keys or flags against it. An
 * unknown property or flag logs an error, prints usage and ends the JVM with status 1. After
 * loading, non-default values are logged with password values masked.
 */
package com.tibco.messaging.emsca.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses the configuration from the command-line, and arranges configuration over layers. The
 * order of configuration is defaults, config file and command-line, where
 * successive layers over-ride previous layers. Arguments are defined in
 * ConfigurationDescriptor instances.
 */
public class ConfigurationParser {

    /**
     * Load the configuration from the command-line and the config file if
     * present.
     * @param argv the command-line arguments.
     * @return Properties object with the configured attributes.
     */
    public static Properties loadConfigurations(String[] argv) {
        return new ConfigurationParser(argv).getProperties();
    }

    /**
     * Maps each property key to its descriptor. Every layer writes into these same descriptor
     * objects, so the last parseArgument or setSelected call for a key wins.
     */
    private Map<String, ConfigurationDescriptor<?>> descriptors = new HashMap<String, ConfigurationDescriptor<?>>();

    private ConfigurationParser (String [] argv) {

        List<ConfigurationDescriptor<?>> buf = initDefaults();
        for (ConfigurationDescriptor<?> d : buf) {
            descriptors.put (d.getKey(), d);
        }

        // The config file is located before any other flag is applied, so a -c given anywhere on
        // the command line selects the file whose values the remaining flags then override.
        String argConfig = getConfigOption(argv);
        if (argConfig == null) {
            // Without -c, the default emsca.properties in the working directory is read;
            // updateFromProperties skips it without a message if it does not exist.
            loadServerDefaults();
        } else {
            loadConfig(argConfig);
        }
        // Flags are applied last so they override file values. -c is seen again here and stores
        // the file path in its own descriptor.
        loadFromFlags(argv);
        dump();
    }

    /**
     * Logs the effective value of each descriptor at CONFIG level, in sorted key order.
     * Argument-less descriptors report isSelected and others report getValue, with null printed as
     * "null". Entries whose isHidden or isDefaultValue returns true are skipped.
     */
    private void dump() {
        List<String> keys = new ArrayList<String>(descriptors.keySet());
        Collections.sort(keys);
        for (String k : keys) {
            ConfigurationDescriptor<?> d = descriptors.get(k);
            Object v = null;
            if (!d.hasArgument()) {
                v = d.isSelected();
            } else {
                v = d.getValue();
            }
            String sv = v == null ? "null" : v.toString();
            // The suffix test covers both com.tibco.ems.ssl.password and
            // com.tibco.emsca.https.password.
            if (k.endsWith(".password")) {
                // never write secrets to the log
                sv = "********";
            }
            String m = "Configuring: {0}={1}.";
            if (!d.isHidden() && !d.isDefaultValue()) {
                CentralAdminServer.logger.log (Level.CONFIG, MessageFormat.format (m, k, sv));
            }
        }
    }

    /**
     * Creates the fixed descriptor table. Path defaults resolve against the JVM's user.dir at call
     * time, so starting from another directory changes where emsca_data and emsca.properties are
     * looked for.
     */
    private static List<ConfigurationDescriptor<?>> initDefaults() {
        File datadir = new File (System.getProperty("user.dir"), "emsca_data").getAbsoluteFile();
        File defaultConfigFile = new File ( System.getProperty ("user.dir"), "emsca.properties").getAbsoluteFile();

        List<ConfigurationDescriptor<?>> retVal = new ArrayList<ConfigurationDescriptor<?>>();

        retVal.add (new ConfigurationDescriptor<Boolean>("Help", "com.tibco.emsca.help", true, false, false, new String[]{"-h", "--help"}));
        retVal.add (new ConfigurationDescriptor<String>("Data Directory", "com.tibco.emsca.data.dir", datadir.getAbsolutePath(), true, new String[]{"--data", "-d"}));
        retVal.add (new ConfigurationDescriptor<String>("Configuration File", "com.tibco.emsca.config.file", defaultConfigFile.getAbsolutePath(), true, new String[]{"-c", "--config"}));
        retVal.add (new ConfigurationDescriptor<Integer>("Concurrent Deployments", "com.tibco.emsca.concurrent.tasks", 10, true, new String[]{"--concurrent-tasks"}));
        retVal.add (new ConfigurationDescriptor<Integer>("Max Number of Deployments", "com.tibco.emsca.max.deployments", -1, true, new String[]{"--keep-max-deployments"}));
        retVal.add (new ConfigurationDescriptor<String>("EMSCA Logging", "com.tibco.emsca.log.level", true, null, true, new String[]{"--log-level"}));
        retVal.add (new ConfigurationDescriptor<String>("HTTP Host:Port", "com.tibco.emsca.http.hostport", "*:8080", true, new String[]{"--http", "-ht"}));

        retVal.add (new ConfigurationDescriptor<String>("JAAS Configuration File", "com.tibco.emsca.jaas", null, true, new String[]{"--jaas", "-j"}));
        retVal.add (new ConfigurationDescriptor<String>("JAAS Admin Roles", "com.tibco.emsca.jaas.admin.roles", "emsca-admin", true, new String[]{"--jaas-admins", "-ja"}));
        retVal.add (new ConfigurationDescriptor<String>("JAAS Guest Roles", "com.tibco.emsca.jaas.guest.roles", "emsca-guest", true, new String[]{"--jaas-guests", "-jg"}));

        retVal.add (new ConfigurationDescriptor<String>("EMS SSL Policy", "com.tibco.emsca.ssl.policy", "ANY", true, new String[]{"--ssl-policy"}));
        retVal.add (new ConfigurationDescriptor<String>("EMS SSL Identity", "com.tibco.ems.ssl.identity", null, true, new String[]{"--ems-ssl-identity"}));
        retVal.add (new ConfigurationDescriptor<String>("EMS SSL Password", "com.tibco.ems.ssl.password", null, true, new String[]{"--ems-ssl-password"}));

        // Add in the ability to specify cipher suites during SSL handshaking:
        retVal.add (new ConfigurationDescriptor<String>("EMS SSL Ciphers", "com.tibco.ems.ssl.ciphers", null, true, new String[]{"--ssl-ciphers"}));

        retVal.add (new ConfigurationDescriptor<String>("HTTPS Identity", "com.tibco.emsca.https.identity", null, true, new String[]{"--https-identity"}));
        retVal.add (new ConfigurationDescriptor<String>("EMSCA SSL Password", "com.tibco.emsca.https.password", null, true, new String[]{"--https-password"}));

        return retVal;
    }

    /**
     * Flattens the descriptors into string Properties, including only those whose isServerConfig
     * returns true. A selected argument-less flag such as -h becomes "true". Null values are left
     * out because Properties, a Hashtable, rejects null values.
     */
    public Properties getProperties() {
        Properties retVal = new Properties();
        for (ConfigurationDescriptor<?> d : descriptors.values()) {
            if (d.isServerConfig()) {
                Object o = d.getValue();
                if (!d.hasArgument() && d.isSelected()) {
                    o = Boolean.TRUE;
                }
                if (o != null) {
                    retVal.setProperty(d.getKey(), o.toString());
                }
            }
        }
        return retVal;
    }

    /**
     * Reads the file named by -c. A path that does not exist is ignored without a message.
     */
    private void loadConfig(String path) {
        if (path != null) {
            File file = new File(path);
            updateFromProperties(file);
        }
    }

    /**
     * Reads the config-file descriptor's default path, the absolute user.dir/emsca.properties set
     * in initDefaults.
     */
    private void loadServerDefaults() {
        ConfigurationDescriptor<?> dataPath = descriptors.get ("com.tibco.emsca.config.file");
        File file = new File (dataPath.getDefaultValue().toString());
        updateFromProperties(file);
    }

    /**
     * Applies each file entry to the descriptor with the same key via parseArgument, so file
     * values replace defaults. Keys must match descriptor keys exactly (for example
     * com.tibco.emsca.http.hostport, not the flag --http). The first unknown key met in iteration
     * order terminates the process.
     */
    private void updateFromProperties(File file) {
        if (file != null && file.exists()) {
            Properties p = load(file);
            for (Object k : p.keySet()) {
                String key = (String) k;
                ConfigurationDescriptor<?> d = descriptors.get(key);
                if (d == null) {
                    logUnknownProperty (key, file.getAbsolutePath());
                    continue;
                }
                String v = p.getProperty(key);
                d.parseArgument(v);
            }
        }
    }

    /**
     * Reports an unrecognised option or a missing argument, prints usage and calls System.exit(1),
     * so no caller continues past it.
     */
    private void logUnknownProperty (String propertyNameFlag, String context) {
        String m = "The configuration option ''{0}'' in {1} is not supported or didn't provide a required argument. Exiting";
        m = MessageFormat.format (m, propertyNameFlag, context);
        CentralAdminServer.logger.log (Level.SEVERE, m);
        CentralAdminServer.usage();
        System.exit(1);
    }

    /**
     * Scans for -c or --config and returns the argument after the first occurrence. A trailing -c
     * with no path exits through logUnknownProperty.
     */
    private String getConfigOption(String[] args) {

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-c") || arg.equals("--config")) {
                // the flag must be followed by the path of the config file
                if (i + 1 < args.length) {
                    return args[++i];
                }
                logUnknownProperty (arg, "command line");
            }
        }
        return null;
    }

    /**
     * Treats each token starting with "-" as a flag and offers it to every descriptor. A
     * value-taking descriptor consumes the next token and advances i, so that value is not reread
     * as a flag. Other tokens are ignored. Example: ["--http", "host:9090", "-h"] sets hostport to
     * host:9090 and selects help.
     */
    private void loadFromFlags(String[] args) {

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-")) {
                boolean isHandled = false;

                for (ConfigurationDescriptor<?> d : descriptors.values()) {
                    if (d.handlesFlag(arg)) {
                        isHandled = true;
                        if (d.hasArgument()) {
                            if (i + 1 < args.length) {
                                i++;
                                d.parseArgument(args[i]);
                            } else {
                                String fmt = "Argument ''{0}'' requires a value.";
                                String msg = MessageFormat.format(fmt, arg);
                                CentralAdminServer.logger.log (Level.SEVERE, msg);
                            }
                        } else {
                            d.setSelected (true);
                        }
                    }
                }
                // A flag no descriptor accepts ends the process via logUnknownProperty.
                if (!isHandled) {
                    logUnknownProperty (arg, "command line arguments");
                }
            }
        }
    }

    /**
     * Reads a properties file. On a read error, any partly loaded entries are cleared so the
     * caller sees an empty set rather than half a file. The stream is closed in finally, and a
     * failed close is only logged.
     */
    private Properties load(File data) {
        Properties retVal = new Properties();
        FileInputStream fis = null;
        if (data.exists()) {
            try {
                fis = new FileInputStream(data);
                retVal.load(fis);
            } catch (IOException e) {
                retVal.clear();
                String format = "Error while loading configuration properties from {0}";
                String msg = MessageFormat.format(format, data.getAbsolutePath());
                Logger logger = Logger.getLogger("com.tibco.messaging.emsca");
                logger.log(Level.SEVERE, msg, e);
            } finally {
                if (fis != null) {
                    try {
                    fis.close();
                    } catch (IOException e) {
                        CentralAdminServer.logger.log (Level.SEVERE, "Exception while loading properties.", e);
                    }
                }
            }
        }
        return retVal;
    }

}
