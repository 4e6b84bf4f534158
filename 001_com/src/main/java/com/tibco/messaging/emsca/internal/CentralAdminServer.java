/*
 * Starts the central administration web server from the command line. start loads the options into
 * a configuration, prints usage or exits on invalid options, and sets up console logging. It then
 * builds the backbone, an optional JAAS realm and the GUI server before starting Jetty. An empty
 * connector list after gui.start means nothing would listen, so the process stops and exits.
 * shutdown is guarded by the stopped flag and removes the registered hook, so its stop work runs
 * at most once.
 */
package com.tibco.messaging.emsca.internal;

import com.tibco.messaging.emsca.BuildVersion;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.util.JettyToJavaLogger;

import java.io.File;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.log.Log;

/**
 * EMS Central Administration: the web server that keeps EMS server configurations, deploys them and monitors the
 * servers. Its main reads the options, checks them, starts the GUI server and waits for a shutdown.
 */
public class CentralAdminServer {

    /**
     * Logger for the package hierarchy. setLogLevel gives it its own console handler.
     */
    public static Logger logger = Logger.getLogger("com.tibco.messaging.emsca");

    private static final String USAGE =
        "usage: tibemsca [options]\n" +
        "  -h, --help                         this text\n" +
        "  -c, --config <file>                properties file with the options below (default ./emsca.properties)\n" +
        "  -d, --data <dir>                   data folder, which must exist (default ./emsca_data)\n" +
        "  -ht, --http <host:port>            where to listen (default *:8080)\n" +
        "  --https-identity <keystore>        listen with HTTPS, with this identity\n" +
        "  --https-password <password>        password of the HTTPS identity\n" +
        "  -j, --jaas <file>                  JAAS configuration with the entry tibemsca; no file: security off\n" +
        "  -ja, --jaas-admins <roles>         roles that may edit (default emsca-admin)\n" +
        "  -jg, --jaas-guests <roles>         roles that may read (default emsca-guest)\n" +
        "  --concurrent-tasks <n>             deployment tasks run at once (default 10)\n" +
        "  --keep-max-deployments <n>         deployments kept in the history (default -1, all)\n" +
        "  --log-level <level>                SEVERE, WARNING, INFO, CONFIG, FINE, FINER or FINEST\n" +
        "  --ssl-policy <policy>              REQUIRED, PREFERRED or ANY ssl:// connection to EMS servers\n" +
        "  --ems-ssl-identity <file>          identity for ssl:// connections to EMS servers\n" +
        "  --ems-ssl-password <password>      password of that identity\n" +
        "  --ssl-ciphers <spec>               cipher suites for EMS SSL and HTTPS\n";

    private EMSCAConfiguration configuration;
    private EMSCAGuiBackbone backbone;
    private EMSCAJAASRealm jaas;
    private GUIServer gui;
    private Server server;
    private boolean stopped;
    /**
     * The shutdown hook registered by start. shutdown removes it and sets it to null.
     */
    Thread hook;

    public static void usage() {
        System.out.print(USAGE);
    }

    public static void main(String[] args) throws Exception {
        new CentralAdminServer().start(args);
    }

    public void start(String[] args) throws Exception {
        Properties p = ConfigurationParser.loadConfigurations(args);
        configuration = new EMSCAConfiguration(this, p);
        if (configuration.wantsUsage()) {
            usage();
            System.exit(0);
        }
        // Logging is set up first so the banner and later messages use the chosen level and
        // BriefFormatter.
        setLogLevel(p.getProperty("com.tibco.emsca.log.level"));
        // From here on, Jetty's own log output goes through java.util.logging.
        Log.setLog(new JettyToJavaLogger());
        logger.info(BuildVersion.getBanner());
        if (!configuration.isValid()) {
            System.exit(1);
        }
        File data = configuration.getDataDirectory();

        backbone = new EMSCAGuiBackbone(this);
        backbone.initializeManagedServers();
        // Without security, jaas stays null and gui.start receives an empty role array.
        if (configuration.isSecurityEnabled()) {
            jaas = new EMSCAJAASRealm(this);
            jaas.setLoginModuleName("tibemsca");
            jaas.setName("EMSCA");
        }
        gui = new GUIServer(backbone, data);

        server = new Server();
        server.setHandler(new HandlerCollection());
        gui.start(server, jaas, jaas == null ? new String[0] : jaas.getAllRoles(), true);
        if (server.getConnectors().length == 0) {
            // GUIServer logged why: nothing would listen
            shutdown();
            System.exit(1);
        }

        // The hook is registered only after the connector check, so the early exit above calls
        // shutdown directly while hook is still null.
        hook = new ShutdownThread(this);
        Runtime.getRuntime().addShutdownHook(hook);
        try {
            server.start();
        } catch (Exception e) {
            // If Jetty fails to start, the error is logged, everything built so far is stopped and
            // the process exits with status 1.
            logger.severe("Cannot start the web server: " + e.getMessage());
            shutdown();
            System.exit(1);
        }
    }

    private static void setLogLevel(String level) {
        Handler console = new ConsoleHandler();
        console.setFormatter(new BriefFormatter());
        // With no level given, INFO is used. The name is upper-cased first, so "fine" gives FINE,
        // and an unknown name makes Level.parse throw IllegalArgumentException.
        Level l = level == null ? Level.INFO : Level.parse(level.toUpperCase());
        console.setLevel(l);
        logger.setLevel(l);
        // Parent handlers are turned off so records are printed only by this handler and not also
        // by the root logger's console handler.
        logger.setUseParentHandlers(false);
        logger.addHandler(console);
    }

    public EMSCAConfiguration getConfiguration() {
        return configuration;
    }

    public GUIServer getGUIServer() {
        return gui;
    }

    /** @return the JAAS realm; null when security is off */
    public EMSCAJAASRealm getJAASRealm() {
        return jaas;
    }

    /** Stops the web server and the deployment tasks; a second call does nothing. */
    public synchronized void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (hook != null) {
            try {
                // Removing the hook keeps it from running at JVM exit after this explicit stop.
                // During JVM shutdown the removal throws IllegalStateException, which is ignored.
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException e) {
                // already shutting down
            }
            hook = null;
        }
        logger.info("EMS Central Administration Server shutting down.");
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while stopping the web server.", e);
        }
        if (backbone != null) {
            // shutdownNow attempts to stop running deployment tasks and drops queued ones without
            // running them.
            backbone.getExecutorService().shutdownNow();
        }
        if (jaas != null) {
            // Stops the realm's timer, which is reached directly through its field.
            jaas.timer.cancel();
        }
    }
}
