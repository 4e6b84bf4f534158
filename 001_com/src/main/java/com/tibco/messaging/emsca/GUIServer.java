package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.internal.EMSCAConfiguration;
import com.tibco.messaging.emsca.util.GUIUtilities;
import com.tibco.messaging.emsca.util.StrictCrossOriginFilter;
import com.tibco.tibjms.TibjmsSSL;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.DispatcherType;
import javax.servlet.SessionCookieConfig;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.jaas.JAASLoginService;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * GUIServer runs the embedded web server for the EMSCA GUI.
 * <p>
 * The GUIServer gets all its services and the data to run from a Backbone.
 * </p>
 */
public class GUIServer implements GUIServerConstants {

    /**
     * The backbone stores all the EMSCA data.
     */
    private GUIServerBackbone       backbone;
    /**
     * The commands registered with this GUI Server and responsible for
     * servicing backend HTML requests.
     */
    private HashMap<String, GUIServerCommand>   commands;
    /**
     * Paths that are serviced with no credentials required.
     */
    private Set<String>             openMappings;
    /**
     * Static resources like images, CSS files, and HTML resources.
     */
    private StaticResourceManager   statics;
    /**
     * The DeploymentManager manages the main deployment actions that interact with Managed Servers.
     */
    private DeploymentManager       deployManager;
    /**
     * Manager for reading and writing files inside an EMSCA data folder.
     */
    private DataFileManager         dataManager;
    /**
     * Deployment history manager.
     */
    private History                 deploymentHistory;
    /**
     * User feedback if GUI is enabled.
     */
    private boolean                 guiEnabled;
    /**
     * Used internally.
     */
    private String                  disabledMessage;

    /**
     * Constructs a GUI Server connected to its backbone.
     * @param backbone Backbone Service that holds EMSCA data.
     * @param dataFolder The EMSCA data folder.
     */
    public GUIServer(GUIServerBackbone backbone, File dataFolder) {
        this.backbone = backbone;

        statics = new StaticResourceManager();
        dataManager = new DataFileManager(dataFolder);
        deployManager = new DeploymentManager(this);

        commands = new HashMap<String, GUIServerCommand>();
        openMappings = new HashSet<String>();
        // "/" counts as open from construction onward, even before start() adds the other open
        // paths.
        openMappings.add("/");

        // This runs last, so the backbone receives a server whose managers and command map already
        // exist and can register commands on it.
        this.backbone.initialize(this);
    }

    /**
     * Used internally.
     *
     * @param name Name of the command
     * @param command Command being registered
     */
    public void registerCommand(String name, GUIServerCommand command) {
        // Registering an existing name replaces the earlier command.
        commands.put(name, command);
    }

    /**
     * Used internally.
     *
     * @param name Command to be returned
     * @return Command that can execute with the given name
     */
    public GUIServerCommand getCommand(String name) {
        // A null name returns null without a map lookup.
        return name == null ? null : commands.get(name);
    }

    /**
     * @param server Instance of an EMSCA server jetty object
     * @return a {@code Connector} that handles standard HTTP or HTTPS traffic
     */
    private Connector configureHttpConnector(Server server) {
        ServerConnector retVal = null;
        EMSCAConfiguration conf = backbone.getCentralAdminServer().getConfiguration();
        String host = conf.getHttpHost();
        int port = conf.getHttpPort();
        String message = "EMSCA started at {0}://{1}:{2}";

        // HTTPS connector if we're using secured EMSCA.
        if(conf.isEMSCASecure()) {
            File keySSLStore = conf.getEmscaSSLStore();
            String password = conf.getEmscaSSLStorePassword();
            String cipherSpecs = conf.getEmsSSLCiphers();
            String[] suites = new String[0];
            KeyStore ks = null;
            Exception latestEx = null;

            HttpConfiguration https = new HttpConfiguration();
            // This lets requests on the TLS connector count as secure, which the secure-only
            // session cookie relies on.
            https.addCustomizer(new SecureRequestCustomizer());
            SslContextFactory sslContextFactory = new SslContextFactory();
            try {
                if(cipherSpecs != null) {
                    // The configured cipher specs are applied before the client suite list is
                    // read, so the included suites reflect them.
                    TibjmsSSL.setCipherSuites(cipherSpecs);
                }
                suites = TibjmsSSL.getClientCipherSuites();
                sslContextFactory.setIncludeCipherSuites(suites);
            } catch(Exception e) {
                CentralAdminServer.logger.severe("Error processing cipher suites: " + e);
                // Any cipher error aborts HTTPS setup entirely. There is no fallback to plain
                // HTTP.
                return null;
            }
            CentralAdminServer.logger.info("[HTTPS] Using cipher suites: " + Arrays.toString(suites) + ".");

            // Try to determine the keystore type.
            //   1. First try the default setting or the current JVM's keystore type.
            //   2. If that fails then manually try the PKCS12 type
            //   3. If that fails try to load the keystore as the Java KeyStore (JKS) proprietary type aka Sun Keystore
            //   If all of them fail then no HTTPS connector is created.
            try {
                ks = loadKeyStoreType(KeyStore.getDefaultType(), keySSLStore, password);
            } catch(Exception e) {
                latestEx = e;
            }
            // Each fallback type is tried only while no keystore has loaded yet. latestEx keeps
            // the most recent failure, so when all three fail the logged error is from the JKS
            // attempt.
            if(ks == null) {
                try {
                    ks = loadKeyStoreType("PKCS12", keySSLStore, password);
                } catch(Exception e) {
                    latestEx = e;
                }
            }
            if(ks == null) {
                try {
                    ks = loadKeyStoreType("JKS", keySSLStore, password);
                } catch(Exception e) {
                    latestEx = e;
                }
            }
            if(ks != null) {
                // A null or empty password is not passed on to the SSL factory.
                if((password != null) && !password.isEmpty()) {
                    sslContextFactory.setKeyStorePassword(password);
                }
                sslContextFactory.setKeyStore(ks);

                // Exclude older protocols that have security vulnerabilities.
                sslContextFactory.setExcludeProtocols("SSLv2", "SSLv3", "SSL");

                // Disable renegotiation.
                sslContextFactory.setRenegotiationAllowed(false);

                retVal = new ServerConnector(server, new ConnectionFactory[] {
                        new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                        new HttpConnectionFactory(https)});
                retVal.setIdleTimeout(0);
                retVal.setPort(port);
                // A null host or "*" leaves the host unset, so the connector binds on all
                // interfaces.
                if(host != null && !"*".equals(host)) {
                    retVal.setHost(host);
                }
                retVal.setName("gui_server");
                
                message = MessageFormat.format(message, "https", host, String.valueOf(port));
                CentralAdminServer.logger.info(message);

            } else {
                CentralAdminServer.logger.severe("Error loading HTTPS identity: " + latestEx);
            }
        }

        // HTTP connector if the configuration supports it.
        else if(conf.wantsHttpConnector()) {
            retVal = new ServerConnector(server, new ConnectionFactory[] {new HttpConnectionFactory()});
            retVal.setName("gui_server");
            retVal.setPort(port);
            if(host != null && !"*".equals(host)) {
                retVal.setHost(host);
            }
            message = MessageFormat.format(message, "http", host, String.valueOf(port));
            CentralAdminServer.logger.info(message);
        }
        return retVal;
    }

    /**
     * Creates a ConstraintMapping requiring authentication on a pathspec.
     * @param pathspec The location to secure
     * @param authenticatedRoles Allowed roles
     * @return {@code ConstraintMapping} for secured pathspecs
     */
    private ConstraintMapping newAuthenticatedConstraintMapping(String pathspec, String[] authenticatedRoles) {
        Constraint authenticated = new Constraint();

        authenticated.setName("FORM");
        authenticated.setRoles(authenticatedRoles);
        authenticated.setAuthenticate(true);

        ConstraintMapping authenticatedMapping = new ConstraintMapping();
        authenticatedMapping.setConstraint(authenticated);
        authenticatedMapping.setPathSpec(pathspec);
        return authenticatedMapping;
    }

    /**
     * Is this a secured pathspec.
     * @param pathspec The location to check
     * @return {@code true} if there is no JAAS realm or the pathspec is not open, otherwise {@code false}
     */
    public boolean resourceRequiresAuthentication(String pathspec) {
        return (backbone.getCentralAdminServer().getJAASRealm() == null) || !openMappings.contains(pathspec);
    }

    /**
     * Creates a ConstraintMapping requiring NO authentication on a pathspec.
     * @param pathspec The location to open
     * @return {@code ConstraintMapping} for open pathspecs
     */
    private ConstraintMapping newOpenConstraintMapping(String pathspec) {
        Constraint open = new Constraint();

        open.setAuthenticate(false);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setConstraint(open);
        mapping.setPathSpec(pathspec);
        // Open paths are recorded so resourceRequiresAuthentication can report them. That check
        // matches exact strings only, so pattern-style specs would not be seen as open.
        openMappings.add(pathspec);
        return mapping;
    }

    /**
     * Used internally to get a handle to a type of keystore.
     * @param type The keystore type
     * @param keystore The location on disk of the keystore
     * @param password The password for the keystore
     * @return The {@code KeyStore} requested 
     * @throws Exception if the keystore could not be loaded
     */
    private KeyStore loadKeyStoreType(String type, File keystore, String password) throws Exception {
        KeyStore ks = null;
        // The keystore file must exist and the password must be non-null. A wrong type or password
        // throws, and the caller takes that as the cue to try the next type.
        FileInputStream keyStream = new FileInputStream(keystore);
        ks = KeyStore.getInstance(type);
        ks.load(keyStream, password.toCharArray());
        keyStream.close();
        return ks;
    }

    /**
     * Starts the embedded EMSCA GUI server.
     * @param server The EMSCA server
     * @param jaasRealm The JAAS realm
     * @param authenticatedRoles Allowed user roles
     * @param enable The enabled flag to stop accepting new incoming connections until every is ready
     */
    public void start(Server server, JAASLoginService jaasRealm, String[] authenticatedRoles, boolean enable) {
        try {
            // "Enabling" the server defines whether you reject incoming requests.
            guiEnabled = false;

            // Grab connector on the server.
            ConstraintSecurityHandler sh = null;
            // Null when cipher or keystore setup failed, or when neither HTTPS nor HTTP is
            // configured. In that case no GUI connector is added here.
            Connector connector = configureHttpConnector(server);
            if(connector != null) {
                server.addConnector(connector);
            }

            if(jaasRealm != null) {
                // Wrap the login service with
                //      Form Authenticator for an HTTP Session
                //      Login Error Page for redirecting if authentication fails
                sh = new ConstraintSecurityHandler();
                sh.setLoginService(jaasRealm);
                // The final false makes the authenticator redirect to the login and error pages
                // rather than forward to them.
                sh.setAuthenticator(new FormAuthenticator("/login.html", "/loginError.html", false));

                // For unauthenticated requests, allow these mappings.
                sh.addConstraintMapping(newOpenConstraintMapping("/login.html"));
                sh.addConstraintMapping(newOpenConstraintMapping("/loginError.html"));
                sh.addConstraintMapping(newOpenConstraintMapping("/favicon.ico"));
                sh.addConstraintMapping(newOpenConstraintMapping("/logout"));
                sh.addConstraintMapping(newOpenConstraintMapping("/disabled.html"));
                sh.addConstraintMapping(newOpenConstraintMapping("/css/cssall.css"));
                sh.addConstraintMapping(newOpenConstraintMapping("/css/bootstrap.css"));
                sh.addConstraintMapping(newOpenConstraintMapping("/css/fontawesome.css"));
                sh.addConstraintMapping(newOpenConstraintMapping("/css/solid.css"));
                sh.addConstraintMapping(newOpenConstraintMapping("/css/emsca_boot.css"));
                sh.addConstraintMapping(newOpenConstraintMapping("/css/emsca_sprites.css"));
                sh.addConstraintMapping(newOpenConstraintMapping("/js/jsall.js"));
                sh.addConstraintMapping(newOpenConstraintMapping("/js/modernizr-2.7.0-hashchange.min.js"));
                sh.addConstraintMapping(newOpenConstraintMapping("/icons/loader.gif"));
                sh.addConstraintMapping(newOpenConstraintMapping("/icons/spin.gif"));
                sh.addConstraintMapping(newOpenConstraintMapping("/icons/spin_large.gif"));
                sh.addConstraintMapping(newOpenConstraintMapping("/img/emsca_sprites.png"));
                sh.addConstraintMapping(newOpenConstraintMapping("/webfonts/fa-solid-900.eot"));
                sh.addConstraintMapping(newOpenConstraintMapping("/webfonts/fa-solid-900.svg"));
                sh.addConstraintMapping(newOpenConstraintMapping("/webfonts/fa-solid-900.ttf"));
                sh.addConstraintMapping(newOpenConstraintMapping("/webfonts/fa-solid-900.woff"));
                sh.addConstraintMapping(newOpenConstraintMapping("/webfonts/fa-solid-900.woff2"));
                sh.addConstraintMapping(newAuthenticatedConstraintMapping("/*", authenticatedRoles));
            } else {
                GUIUtilities.setSecurityOff(true);
                CentralAdminServer.logger.warning("GUI Security Disabled. All users can access the configuration user interface.");
            }

            // Setup application session handler.
            SessionHandler sessions = new SessionHandler();
            // The session cookie is flagged Secure, so browsers send it back only over HTTPS.
            sessions.setSecureRequestOnly(true);
            // The backbone's unique ID is added so each instance uses its own session cookie name.
            sessions.setSessionCookie("JSESSIONID-"+backbone.getUniqueID());
            SessionCookieConfig cookieConfig = sessions.getSessionCookieConfig();
            cookieConfig.setPath("/");
            cookieConfig.setHttpOnly(true);

            // Setup application context handler on what path to serve the GUI.
            ServletContextHandler rootContext = new ServletContextHandler((HandlerCollection) server.getHandler(), null, ServletContextHandler.SESSIONS);
            // "@gui_server" names the connector that configureHttpConnector calls "gui_server".
            // This context then serves only requests that arrive on that connector, so renaming
            // one means renaming the other.
            String names[] = {"@gui_server"};
            rootContext.setVirtualHosts(names);

            // Setup application security and add application session to context handler.
            if(sh != null) {
                rootContext.setSecurityHandler(sh);
            }
            rootContext.setSessionHandler(sessions);
            rootContext.setErrorHandler(new GUIErrorHandler(this));

            // Add filters and servlets to the context handler.
            EnumSet<DispatcherType> all = EnumSet.of(DispatcherType.ASYNC, DispatcherType.ERROR,
                    DispatcherType.FORWARD, DispatcherType.INCLUDE, DispatcherType.REQUEST);

            // Enable compression for more user friendly file serving.
            GzipHandler gzipHandler = new GzipHandler();
            // Only these text-like MIME types are compressed, and the dispatcher types make
            // compression apply to every dispatch kind.
            gzipHandler.setIncludedMimeTypes("text/html", "text/plain", "text/xml", "application/xhtml+xml", "text/css", "application/javascript", "application/json");
            gzipHandler.setIncludedPaths("/*");
            gzipHandler.setDispatcherTypes(all);
            rootContext.setGzipHandler(gzipHandler);

            // Set up the cross-origin filters.
            FilterHolder holder = new FilterHolder(new StrictCrossOriginFilter());
            String allowedOrigins = "";
            holder.setName("strict-cross-origin");
            holder.setInitParameter("allowedOrigins", allowedOrigins);
            rootContext.addFilter(holder, "/*", null);
            holder = new FilterHolder(new CrossOriginFilter());
            holder.setName("cross-origin");
            holder.setInitParameter("allowedOrigins", allowedOrigins);
            rootContext.addFilter(holder, "/*", null);

            // Setup a servlet to handle everything.
            Router router = new Router(this);
            ServletHolder serv = new ServletHolder(router);
            serv.setName("router");
            // Every path reaches the single Router, which is given this server so it can use the
            // registered commands and the managers.
            rootContext.addServlet(serv, "/*");

            // Reached only if every step above succeeded.
            guiEnabled = enable;

        } catch(Exception exp) {
            CentralAdminServer.logger.severe("Server failed to start.");
            CentralAdminServer.logger.severe("Make sure that the configuration is available.");
            CentralAdminServer.logger.severe("Check that the ports you assigned are not in use.");
            CentralAdminServer.logger.severe("Expected hosts names include: " + GUIUtilities.getKnownHostNames());
            CentralAdminServer.logger.severe("Unable to start up the Config Server. Exiting.");
            CentralAdminServer.logger.log(Level.INFO, "Error Starting Configuration UI Server.", exp);
            System.exit(1);
        } catch (Throwable exp) {
            CentralAdminServer.logger.log(Level.SEVERE, "Error Starting Configuration UI Server.", exp);
            System.exit(1);
        }
    }

    /**
     * @return The deployment history manager, created on first use.
     */
    public synchronized History getDeploymentHistory() {
        // Synchronized so that concurrent first calls still create only one History for this
        // server.
        if(deploymentHistory == null) {
            deploymentHistory = new History(this);
        }
        return deploymentHistory;
    }

    /**
     * Used internally.
     */
    public StaticResourceManager getStatics() {
        return statics;
    }

    /**
     * Used internally.
     */
    public DataFileManager getDataManager() {
        return dataManager;
    }

    /**
     * Used internally.
     */
    public DeploymentManager getDeployManager() {
        return deployManager;
    }

    /**
     * Used internally.
     */
    public boolean isGUIEnabled() {
        return guiEnabled;
    }

    /**
     * Used internally.
     */
    public void setGUIEnabled(boolean enabled) {
        guiEnabled = enabled;
    }

    /**
     * Used internally.
     */
    public String getDisabledMessage() {
        return disabledMessage;
    }

    /**
     * Used internally.
     */
    public void setDisabledMessage(String disabledMessage) {
        this.disabledMessage = disabledMessage;
    }

    /**
     * Used internally.
     */
    public boolean isReadOnly(String user) {
        // Read-only is exactly the inverse of the backbone's admin check for this user name.
        return !backbone.authenticateAdmin(user);
    }

    /**
     * @return The connected backbone service being run by this instance of GUI Server.
     */
    public GUIServerBackbone getBackbone() {
        return backbone;
    }
}
