/*
 * Maps each HTTP request, by path and method, to a handler taken from a route table that is built
 * once when the servlet is constructed. service logs the request and checks authentication for
 * paths the GUIServer marks as protected; a failed check ends the session, and a redirect to the
 * login page follows when a JAAS realm exists. handledRoute then sets the common response headers,
 * including lock ownership for server GET and PUT requests, and calls the handler. Exceptions
 * thrown by a handler become HTTP error responses, and a null match gets a 400. The expires string
 * and its counter are shared across requests and changed only inside synchronized methods.
 */
package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.handlers.DebugHandler;
import com.tibco.messaging.emsca.handlers.DeploymentHandler;
import com.tibco.messaging.emsca.handlers.DeploymentLogHandler;
import com.tibco.messaging.emsca.handlers.DeploymentsHandler;
import com.tibco.messaging.emsca.handlers.EMSCADataHandler;
import com.tibco.messaging.emsca.handlers.EMSDDataHandler;
import com.tibco.messaging.emsca.handlers.EMSDataHandler;
import com.tibco.messaging.emsca.handlers.EmscDefaultHandler;
import com.tibco.messaging.emsca.handlers.EmscaHtmlHandler;
import com.tibco.messaging.emsca.handlers.EndSessionHandler;
import com.tibco.messaging.emsca.handlers.ForcedDeploymentHandler;
import com.tibco.messaging.emsca.handlers.LockHandler;
import com.tibco.messaging.emsca.handlers.LocksHandler;
import com.tibco.messaging.emsca.handlers.NoHandler;
import com.tibco.messaging.emsca.handlers.ResourceHandler;
import com.tibco.messaging.emsca.handlers.Route;
import com.tibco.messaging.emsca.handlers.Routes;
import com.tibco.messaging.emsca.handlers.ServerHandler;
import com.tibco.messaging.emsca.handlers.ServersHandler;
import com.tibco.messaging.emsca.handlers.ShutdownHandler;
import com.tibco.messaging.emsca.handlers.ValidationHandler;
import com.tibco.messaging.emsca.handlers.monitoring.ClientTraceHandler;
import com.tibco.messaging.emsca.handlers.monitoring.CompactHandler;
import com.tibco.messaging.emsca.handlers.monitoring.DestroyHandler;
import com.tibco.messaging.emsca.handlers.monitoring.EmsdProcessHandler;
import com.tibco.messaging.emsca.handlers.monitoring.MonitorHandler;
import com.tibco.messaging.emsca.handlers.monitoring.PurgeHandler;
import com.tibco.messaging.emsca.handlers.monitoring.StatisticsHandler;
import com.tibco.messaging.emsca.handlers.monitoring.TransactionHandler;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.internal.EMSCAJAASRealm;
import com.tibco.messaging.emsca.util.GMTDateFormatter;
import com.tibco.messaging.emsca.util.GUIUtilities;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;

import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Central routing for http requests.
 */
public class Router extends HttpServlet implements GUIServerConstants {

    private static final long serialVersionUID = 1L;

	/**
	 * Excluded from the servlet's serialized form; every request path and the route setup
	 * dereference it.
	 */
	private transient GUIServer server;
    /**
     * HTTP Expires value, eight hours after it was last computed, passed to every handler on each
     * matched request.
     */
    private String expires;
    /**
     * Requests seen since expires was last recomputed; read and reset only under the instance
     * lock.
     */
    private int expiresCounter;

    /**
     * Filled once by initialize and only matched against afterwards; registration order matters to
     * which handler wins.
     */
    private Routes routes;

    /**
     * Constructor.
     * @param server Central Admin process.
     */
    public Router(GUIServer server) {

        // Must be assigned before initialize, which passes it to every handler and reads its
        // backbone to decide on the login routes.
        this.server = server;
        // Gives expires a value before the first request, so maybeUpdateExpires starts by counting
        // rather than refreshing.
        updateExpires();

        initialize();
    }

    private void initialize() {

        routes = new Routes();
        routes.addRoute("/", new EmscDefaultHandler(server));
        routes.addRoute("/servers/", new ServersHandler(server));

        // One ServerHandler instance serves all three server patterns, so the instanceof check in
        // handledRoute covers each of them; placeholders such as <name> become parameters read
        // through route.getStringParam.
        ServerHandler serverHandler = new ServerHandler(server);
        routes.addRoute("/servers/<name>/", serverHandler);
        routes.addRoute("/servers/<name>/actionrefresh/<currentDeploymentName>", serverHandler);
        routes.addRoute("/servers/<name>/<path:jsonpointer>", serverHandler);

        routes.addRoute("/data/<name>/", new EMSDataHandler(server));
        routes.addRoute("/emscadata/<name>/", new EMSCADataHandler(server));
        routes.addRoute("/emsddata/<name>/", new EMSDDataHandler(server));

        routes.addRoute("/locks/", new LocksHandler(server));
        LockHandler lockHandler = new LockHandler(server);
        routes.addRoute("/locks/<name>/", lockHandler);
        routes.addRoute("/locks/<name>/<path:jsonpointer>", lockHandler);

        ValidationHandler validationHandler = new ValidationHandler(server);
        routes.addRoute("/validations/<name>/", validationHandler);
        routes.addRoute("/validations/<name>/<path:jsonpointer>", validationHandler);

        routes.addRoute("/deployments/", new DeploymentsHandler(server));

        DeploymentHandler deploymentHandler = new DeploymentHandler(server);
        ForcedDeploymentHandler forcedDeploymentHandler = new ForcedDeploymentHandler(server);
        routes.addRoute("/deployments/<name>/", deploymentHandler);
        routes.addRoute("/deployments/<name>/logs/", new DeploymentLogHandler(server));
        // The fixed logs and forced patterns are added before the generic jsonpointer pattern,
        // which could otherwise also match those paths.
        routes.addRoute("/deployments/<name>/forced/<serverName>/<currentDeploymentName>", forcedDeploymentHandler);
        routes.addRoute("/deployments/<name>/logs/<serverName>", new DeploymentLogHandler(server));
        routes.addRoute("/deployments/<name>/<path:jsonpointer>", deploymentHandler);

        routes.addRoute("/emsca/shutdown", new ShutdownHandler(server));

        routes.addRoute("/runtime/configuration/<name>/client-trace", new ClientTraceHandler(server));
        routes.addRoute("/runtime/configuration/<name>/statistics", new StatisticsHandler(server));

        // This overload takes the HTTP verb first, binding these process and monitor actions to
        // POST only.
        routes.addRoute("POST", "/runtime/process/<name>/", new EmsdProcessHandler(server));
        routes.addRoute("POST", "/runtime/monitor/<server>/stores/<name>/", new CompactHandler(server));
        // One PurgeHandler class serves queues, topics and durables; the Type argument selects
        // which kind is purged.
        routes.addRoute("POST", "/runtime/monitor/<server>/queue/<name>/", new PurgeHandler(server, PurgeHandler.Type.QUEUE));
        routes.addRoute("POST", "/runtime/monitor/<server>/topic/<name>/", new PurgeHandler(server, PurgeHandler.Type.TOPIC));
        routes.addRoute("POST", "/runtime/monitor/<server>/durable/<name>/", new PurgeHandler(server, PurgeHandler.Type.DURABLE));
        routes.addRoute("POST", "/runtime/monitor/<server>/transactions/<ref>/", new TransactionHandler(server));
        // Shares its pattern with a MonitorHandler route but is registered earlier and only for
        // DELETE, so deletes on a named object reach DestroyHandler.
        routes.addRoute("DELETE", "/runtime/monitor/<server>/<type>/<name>/", new DestroyHandler(server));
        MonitorHandler monitor = new MonitorHandler(server);
        routes.addRoute("/runtime/monitor/<server>/<type>/", monitor);
        routes.addRoute("/runtime/monitor/<server>/<type>/<name>/", monitor);
        routes.addRoute("/runtime/monitor/<server>/<type>/<name>/<subname>/", monitor);

        EmscaHtmlHandler emscaHtmlHandler = new EmscaHtmlHandler(server);
        routes.addRoute("/gui/ems/<configName>/", emscaHtmlHandler);
        routes.addRoute("/gui/emsca", emscaHtmlHandler);
        routes.addRoute("/gui/emsca.html", emscaHtmlHandler);

        ResourceHandler resourceHandler = new ResourceHandler(server);
        routes.addRoute("/favicon.ico", resourceHandler);
        routes.addRoute("/css/<path:path>", resourceHandler);
        routes.addRoute("/webfonts/<path:path>", resourceHandler);
        routes.addRoute("/fonts/<path:path>", resourceHandler);
        routes.addRoute("/img/<path:path>", resourceHandler);
        routes.addRoute("/icons/<path:path>", resourceHandler);
        routes.addRoute("/js/<path:path>", resourceHandler);
        routes.addRoute("/gui/templates/<templateName>", resourceHandler);
        routes.addRoute("/templates/<path:path>", resourceHandler);

        // Login pages and logout exist only when a JAAS realm is configured; otherwise these paths
        // fall to the catch-all route.
        if (server.getBackbone().getCentralAdminServer().getJAASRealm() != null) {
        	routes.addRoute("/login.html", resourceHandler);
        	routes.addRoute("/loginError.html", resourceHandler);
        	routes.addRoute("/logout", new EndSessionHandler(server, "/login.html"));
        }

        routes.addRoute("/debug/<name>/<int:responsecode>", new DebugHandler(server));
        routes.addRoute("/debug/<name>", new DebugHandler(server));
        routes.addRoute("/debug", new DebugHandler(server));

        // Add this one last so more specific routes take priority.

        routes.addRoute("/<path:anything>", new NoHandler(server));
    }

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Builds the trace line, e.g. a GET on /servers/ with query a=1 logs "GET /servers/?a=1";
		// a null path info is appended as the text null.
		StringBuilder sb = new StringBuilder();
		sb.append(request.getMethod());
		sb.append(" ");
		String path = request.getPathInfo();
		sb.append(path);
		String qs = request.getQueryString();
		if (qs != null) {
			sb.append("?");
			sb.append(qs);
		}
		CentralAdminServer.logger.finest(sb.toString());

		// Only paths the GUIServer flags go through authentication; all others are routed
		// directly.
		if (server.resourceRequiresAuthentication(path)) {
			// On failure the session has already been ended and any redirect written, so routing
			// is skipped.
			if (!isAuthorizedOrLogout(request, response)) {
				return;
			}
		}

		handledRoute(request, response);
	}

	public GUIServer getServer() {
		return server;
	}

	/**
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 *
	 * if the user is not authorized we will end the session and redirect them to login
	 */
	private boolean isAuthorizedOrLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// The backbone makes the decision; a false result tears down the session before false is
		// returned to service.
		boolean isOK = server.getBackbone().authenticateUserForAnyRole(request);
		if (!isOK) {
			handleLogoutRequest(request, response);
		}

		return isOK;
	}

	/**
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void handleLogoutRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The session is invalidated and the JAAS role info released before any redirect; with no
		// realm nothing is sent here.
		doLogout(request, response);
				
		CentralAdminServer emsca = server.getBackbone().getCentralAdminServer();
		EMSCAJAASRealm jaas = emsca.getJAASRealm();
		if (jaas != null) {
			response.sendRedirect("/login.html");					
		}

	}

	private void handledRoute(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String path = request.getPathInfo();
        String method = request.getMethod();
        // Matches on both path and method, returning null when no registered pattern accepts the
        // pair.
        Route route = routes.match(path, method);

        String user = GUIUtilities.getUserName(request.getUserPrincipal());

        if (route != null) {
            // Computed per user on every matched request, whatever the handler.
            response.setHeader("EMSCA-Read-Only", String.valueOf(server.isReadOnly(user)));

            // Set EMSCA-User-Editable for server routes.

            if (route.getRouteHandler() instanceof ServerHandler && ("GET".equals(method) || "PUT".equals(method))) {

                // Each pattern mapped to ServerHandler contains <name>, so this parameter is
                // present.
                String name = route.getStringParam("name");

                DataFileManager dm = server.getDataManager();

                // Resolves the named object across the EMS_TYPES types; when no working path is
                // found, it falls back to treating the name as an ems object.
                Path p = new Path(name, EMS_TYPES);
                p = dm.calculateWorkingPath(p);
                if (p == null) {
                    p = new Path(name, "ems");
                }

                // Only the lock owner is told the object is editable; anyone else also receives
                // the current owner's name when a lock is held.
                boolean userLockOwner = dm.isUserLockOwner(p, user);
                String headerValue = String.valueOf(userLockOwner);
                response.setHeader("EMSCA-User-Editable", headerValue);

                if (!userLockOwner) {
                    String lockOwner = dm.getLockOwner(p);
                    if (lockOwner != null) {
                        response.setHeader("EMSCA-Lock-Owner", lockOwner);
                    }
                }
            }

            response.setHeader("EMSCA-API-Version", "2.0");

            // Security concern: never allow a remote page to be rendered in a frame

            response.setHeader("X-Frame-Options", "DENY");

			HttpResponseUtil.setUpUserNameCookie(request, response);

            // Runs before the call below so the handler receives the current expires value.
            maybeUpdateExpires();

            try {
            	route.getRouteHandler().handleRoute(route, user, request, response, expires);
            } catch (Exception ex) {

            	// An HttpException carries its own status: without a cause it is logged at INFO;
            	// with one it is logged at SEVERE, and a null reason is replaced by the cause's
            	// message.
            	if (ex instanceof HttpException) {

            		HttpException hex = (HttpException)ex;
            		String message = hex.getReason();
            		Throwable cause = hex.getCause();

            		if (cause == null) {
            			CentralAdminServer.logger.log(Level.INFO, message);
            		} else {
            			if (message == null)
            				message = cause.getMessage();

             			CentralAdminServer.logger.log(Level.SEVERE, message, cause);
            		}
            		HttpResponseUtil.sendResponse(response, hex.getStatus(), message);
            	} else {
                    // Any other exception is logged against the matched pattern, and the client
                    // gets a 500 with an empty body.
                    String message = "Unexpected exception while processing request: " + route.getMatchedRoute();
                    CentralAdminServer.logger.log(Level.SEVERE, message, ex);
                    HttpResponseUtil.sendResponse(response, 500, "");
            	}
            }
        }
        else {
            // E.g. path /x, method PATCH and user u1 give "Request for /x using method PATCH by
            // user u1 was not recognized."
            String m = "Request for {0} using method {1} by user {2} was not recognized.";
            m = MessageFormat.format(m, path, method, user);
            CentralAdminServer.logger.fine(m);
            HttpResponseUtil.sendResponse(response, 400, m);
            // Commits the 400 response at once.
            response.flushBuffer();
        }
    }

    /**
     * Ends current session and perfoms logout from JAAS component
     * @param request
     * @param response
     */
    private void doLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
			
        // Role info held by the realm is released for this user before the session itself is
        // invalidated.
        CentralAdminServer emsca = server.getBackbone().getCentralAdminServer();
        EMSCAJAASRealm jaas = emsca.getJAASRealm();
        if (jaas != null) {
            Principal principal = request.getUserPrincipal();
            String userName = GUIUtilities.getUserName(principal);
            jaas.releaseUserRoleInfo(userName);
		}
        
        HttpResponseUtil.invalidateSession(request, response);
    }

    /**
     * Serves the disabled.html page from the static resources as text/html, and falls back to a
     * 404 if writing it fails.
     */
    private void handleDisable(HttpServletResponse response, String uri)
            throws IOException {

        byte[] data = server.getStatics().getResource("/com/tibco/messaging/emsca/web/disabled.html");
        String asString = new String(data, "UTF-8");

        String message = server.getDisabledMessage();
        if (message == null)
            message = "The configuration server is disabled.";

        // The page's __message__ marker is replaced with the server's disabled message, or with a
        // default text when that message is null.
        asString = asString.replace("__message__", message);
        data = asString.getBytes("UTF-8");

        if (data != null) {
            try {
                response.setContentType("text/html");
                HttpResponseUtil.writeBytes(response, data);
            }
            catch (Exception exp) {
                CentralAdminServer.logger.warning("Error returning " + uri);
                CentralAdminServer.logger.log(Level.FINE, "Error returning " + uri, exp);
                response.sendError(404);
            }
        }
        else {
            CentralAdminServer.logger.warning("Unable to find resource for disabled.html");
            response.sendError(404);
        }
    }

    /**
     * Sets the expires variable to a time that expires 8 hours from now for caching
     */
    synchronized private void updateExpires() {

        // 8 h × 60 min × 60 s × 1000 ms = 28,800,000 ms.
        long workDay = 28800000;
        long now = System.currentTimeMillis();
        long future = now + workDay;

        expires = GMTDateFormatter.toGMT(Long.valueOf(future));
    }

    /**
     * Resets expires variable every 250 requests, otherwise the expires is good for the work day.
     */
    synchronized private void maybeUpdateExpires() {

        // Refresh depends on the request count only: after a reset the counter climbs 0 to 251
        // over the next 251 calls, and the 252nd call finds 251 > 250 and recomputes.
        if (expires == null || (expiresCounter > 250)) {
            updateExpires();
            expiresCounter = 0;
        } else {
            expiresCounter++;
        }
    }

}
