/*
 * Serves GET monitoring requests. For each request it finds or builds a
 * StatusReconcilerRequestHandler for the HTTP session over a new admin connection, asks it to
 * reconcile the route, and sends back its JSON. HandlerHash keeps these handlers keyed by session
 * id, bounded by a count limit. A background reaper thread in HandlerHash closes handlers unused
 * for three minutes. handleRoute holds the session object's lock across lookup, reconcile, reply
 * and the final remove-and-close, and every access to the map synchronizes on the map itself.
 */
package com.tibco.messaging.emsca.handlers.monitoring;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.handlers.BaseHandler;
import com.tibco.messaging.emsca.handlers.Route;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.internal.EmsConnection;
import com.tibco.messaging.emsca.internal.EmsConnections;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.QueryString;
import com.tibco.tibjms.admin.TibjmsAdminException;

import java.net.ConnectException;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

public class MonitorHandler extends BaseHandler {

    public MonitorHandler(GUIServer server) {
        super(server);
    }

    /**
     * Cache of request handlers keyed by HTTP session id. All reads and writes of reqHandlers, and
     * of the reaper field, happen while holding the reqHandlers lock.
     */
    class HandlerHash {

        // 1000 * 60 * 3 = 3 minutes
        final static int LIFETIME = 1000 * 60 * 3;

        /**
         * put calls removeOldest once adding an entry pushes the map size past this value, for
         * example when a third session stores a handler.
         */
        final static int MAX_HANDLER_COUNT = 2;

        /**
         * Pairs a handler with its session id and its last-use time, in milliseconds since the
         * epoch. That time drives both expiry and the choice of the oldest entry.
         */
        private class StatusReconcilerHashEntry {
            StatusReconcilerRequestHandler sr;
            long lastUsed;
            String key;

            StatusReconcilerHashEntry(String key, StatusReconcilerRequestHandler reqHandler) {
                this.sr = reqHandler;
                this.key = key;
                // Setting the time at creation makes a new entry count as just used, so the reaper
                // does not see it as expired.
                updateLastUsedTime();
            }

            boolean isExpired() {
                // An entry expires only when strictly more than LIFETIME ms have passed. For
                // example, last used at 1,000,000 with now at 1,180,001 gives 180,001 > 180,000,
                // so it is expired; exactly 180,000 is not.
                if ((System.currentTimeMillis() - lastUsed) > LIFETIME) {
                    return true;
                }
                return false;
            }

            void updateLastUsedTime() {
                lastUsed = System.currentTimeMillis();
            }

            void close() {
                sr.close();
            }

            /**
             * Strictly earlier only, so on equal timestamps the candidate found first stays the
             * oldest.
             */
            boolean isOlderThan(StatusReconcilerHashEntry entry) {
                return lastUsed < entry.lastUsed;
            }

            String getKey() {
                return key;
            }

            StatusReconcilerRequestHandler getRequestHandler() {
                return sr;
            }
        }

        // keyed by http session id
        HashMap<String, StatusReconcilerHashEntry> reqHandlers = new HashMap<String, StatusReconcilerHashEntry>();

        StatusReconcilerRequestHandler get(HttpServletRequest request) {
            StatusReconcilerRequestHandler rv = null;
            StatusReconcilerHashEntry he = null;
            synchronized (reqHandlers) {
                // request.getSession() creates a session when none exists, so the key is always a
                // real session id.
                String id = request.getSession().getId();
                he = reqHandlers.get(id);
            }
            // The last-use time is refreshed outside the lock. A null return tells the caller to
            // build and put a new handler.
            if (he != null) {
                he.updateLastUsedTime();
                rv = he.getRequestHandler();
                CentralAdminServer.logger.log(Level.FINEST,
                    "Retrieved monitoring handler id: " + he.getKey());
            }
            return rv;
        }

        StatusReconcilerRequestHandler remove(HttpServletRequest request) {
            StatusReconcilerRequestHandler rv = null;
            StatusReconcilerHashEntry he = null;
            synchronized (reqHandlers) {
                String id = request.getSession().getId();
                he = reqHandlers.remove(id);
            }
            // The entry leaves the map without being closed here; the caller gets the handler and
            // is responsible for closing it.
            if (he != null) {
                rv = he.getRequestHandler();
                CentralAdminServer.logger.log(Level.FINEST,
                    "Removed monitoring handler id: " + he.getKey());
            }
            return rv;
        }

        // TODO: should there be an api to explicity close and remove entry?
        void put(HttpServletRequest request, StatusReconcilerRequestHandler handler) {
            String id = request.getSession().getId();
            synchronized (reqHandlers) {
                // Starting the reaper before inserting means the new entry is always covered by a
                // running sweep. The lock is reentrant, so createReaper can take it again.
                createReaper();
                reqHandlers.put(id, new StatusReconcilerHashEntry(id, handler));
                if (reqHandlers.size() > MAX_HANDLER_COUNT) {
                    removeOldest();
                }
            }
        }

        /**
         * Linear scan for the smallest lastUsed. It relies on the caller already holding the
         * reqHandlers lock.
         */
        private void removeOldest() {
            if (reqHandlers.isEmpty()) {
                return;
            }
            StatusReconcilerHashEntry oldest = null;
            // * This method is already synchronized so no need to synchronize
            // * here.
            Collection<StatusReconcilerHashEntry> entries = reqHandlers.values();
            for (StatusReconcilerHashEntry he : entries) {
                // The first entry seeds the candidate; any later entry with an earlier lastUsed
                // replaces it.
                if (oldest == null) {
                    oldest = he;
                }
                if (he.isOlderThan(oldest)) {
                    oldest = he;
                }
            }
            reqHandlers.remove(oldest);
            CentralAdminServer.logger.log(Level.FINEST,
                "Removing oldest monitoring request handler http session id: " + oldest.getKey());
        }

        /**
         * The running reaper thread, or null when none runs.
         */
        Thread reaper = null;

        private void removeExpired() {
            //* This method is already synchronized so no need to
            //* synchronize here.
            StatusReconcilerHashEntry[] entries = reqHandlers.values().toArray(
                new StatusReconcilerHashEntry[0]);
            for (StatusReconcilerHashEntry he : entries) {
                if (he.isExpired()) {
                    he.close();
                    reqHandlers.remove(he.getKey());
                    CentralAdminServer.logger.log(Level.FINEST,
                        "Removing expired monitoring request handler http session id: " + he.getKey());
                }
            }
        }

        /**
         * Reaper loop: every 30 ms it takes the lock and sweeps expired entries. When it finds the
         * map empty, it clears reaper and exits. The emptiness check and the reset share one
         * locked block, so a racing put either sees the old reaper and adds an entry the loop will
         * find, or sees null and starts a new thread.
         */
        private void checkEntries() {
            CentralAdminServer.logger.log(Level.FINEST,
                "Created monitoring handler reaper.");
            boolean empty = false;
            while (!empty) {
                // An interrupt only cuts the sleep short; the loop ends only when the map is
                // empty.
                try {
                    // check every 30ms
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
                synchronized (reqHandlers) {
                    empty = reqHandlers.isEmpty();
                    if (!empty) {
                        removeExpired();
                    } else {
                        // the next put starts a new reaper
                        reaper = null;
                    }
                }
            }
            CentralAdminServer.logger.log(Level.FINEST,
                "Exiting monitoring handler reaper.");
        }

        private void createReaper() {
            synchronized (reqHandlers) {
                // Keeps at most one reaper per HandlerHash: a new thread starts only when the
                // field is null.
                if (reaper != null) {
                    return;
                }
                CentralAdminServer.logger.log(Level.FINEST,
                    "Creating monitoring handler reaper.");
                Runnable r = new Runnable() {
                    public void run() {
                        checkEntries();
                    }
                };
                reaper = new Thread(r,
                    "MonitorRequestHandlerReaper");
                reaper.start();
            }
        }
    }

    /**
     * One cache per MonitorHandler instance, shared by all requests routed to it.
     */
    HandlerHash handlerHash = new HandlerHash();

    /**
     * Returns the session's cached handler if there is one. Otherwise it connects to the server
     * named by the route's "server" parameter and wraps the connection, turning on server data
     * when the query has an includeServer parameter. On failure, a connection that was already
     * opened is disconnected before rethrowing, and admin errors are rethrown wrapped in a plain
     * Exception.
     */
    StatusReconcilerRequestHandler getStatusReconcilerRequestHandler(Route route, String userName, HttpServletRequest request) throws Exception {
        EmsConnection c = null;
		StatusReconcilerRequestHandler rc = handlerHash.get(request);
        if (rc == null) {
            try {
            	String server = route.getStringParam("server");
            	EmsConnections acf = this.server.getBackbone().getConnections();
            	// c is assigned before the handler is built, so the catch blocks can disconnect it
            	// if the constructor or the put throws.
            	c = acf.createConnection(server, userName, acf.getDeploymentListensFor(server));
                QueryString qs = new QueryString(request);
                rc = new StatusReconcilerRequestHandler(c, qs.containsParameter("includeServer"));
                handlerHash.put(request, rc);
            } catch (ConnectException ex) {
                if (c != null) {
                	c.disconnect();
                }
                throw ex;
            } catch (TibjmsAdminException ae) {
                if (c != null) {
                	c.disconnect();
                }
                throw new Exception(ae);
            }
        }
        return rc;
    }

    /**
     * Removes the session's handler and closes it; does nothing when the session has none.
     */
    void clearStatusReconcilerRequestHandler(HttpServletRequest request) {
        StatusReconcilerRequestHandler rc = handlerHash.remove(request);
        if (rc != null) {
        	rc.close();
        }
    }

    @Override
	public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response, String expires) throws Exception {
		super.handleRoute(route, userName, request, response, expires);

		// The permission check runs before any connection is opened.
		userCanEditOrFail(userName);

        StatusReconcilerRequestHandler rc = null;
        // the requests of one session share its handler: one at a time
        synchronized (request.getSession()) {
            try {
                rc = getStatusReconcilerRequestHandler(route, userName, request);
                rc.reconcile(route, request);
                JSONObject jo = rc.getJSON();
                HttpResponseUtil.sendJsonResponse(response, jo, null);
            } catch (ConnectException ex) {
                // A refused or failed connection to the EMS server is reported as HTTP 502.
                HttpException hex = new HttpException(502, ex.getMessage(), ex);
                throw hex;
            } catch (TibjmsAdminException ex) {
                CentralAdminServer.logger.log(Level.SEVERE, ex.getMessage(), ex);
			    throw toHttpException(ex);
            } finally {
                // Runs on success and on failure, so the handler made for this request is removed
                // and closed before the session lock is released.
                clearStatusReconcilerRequestHandler(request);
            }
        }
    }

    @Override
	public boolean acceptsRequestMethod(String method) {
		// Only GET requests are accepted.
		return "GET".equals(method);
	}
}
