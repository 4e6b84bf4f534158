/*
 * Keeps the registered routes and finds the handler for an incoming path and HTTP method. Routes
 * added with a method go into a per-method list, and routes added without one go into a shared
 * list used for every method. match scans the method's list first and falls back to the shared
 * list; within a list, the first matcher in registration order that matches wins, so more specific
 * routes must be added earlier.
 */
package com.tibco.messaging.emsca.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Routes {
    /**
     * Keys are compared exactly, so routes added under "GET" are not found for a lookup with
     * "get".
     */
    private Map<String, List<RouteMatcher>> byMethod = new HashMap<String, List<RouteMatcher>>();
    private List<RouteMatcher> routes = new ArrayList<RouteMatcher>();


    public void addRoute(String method, String route, RouteHandler handler) {
        // This local list shadows the method-independent field of the same name.
        List<RouteMatcher> routes = byMethod.get(method);
        if (routes == null) {
            routes = new ArrayList<RouteMatcher>();
            byMethod.put(method, routes);
        }
        addRouteToList(routes, route, handler);
    }

    public void addRoute(String route, RouteHandler handler) {
        addRouteToList(routes, route, handler);
    }
    private void addRouteToList(List<RouteMatcher> routes, String route, RouteHandler handler) {
        RouteMatcher rm = new RouteMatcher(route, handler);
        routes.add(rm);
        // A pattern with a trailing slash is also registered without it, so "/api/" adds matchers
        // for both "/api/" and "/api", in that order.
        if (route.endsWith("/")) {
            route = route.substring(0, route.length() - 1);
            rm = new RouteMatcher(route, handler);
            routes.add(rm);
        }      
    }

    public Route match(String route, String method) {
        List<RouteMatcher> methodRoutes = byMethod.get(method);
        // doMatch accepts a null list, so a method with no registered routes simply falls through
        // to the shared list.
        Route result = doMatch(route, methodRoutes);
        if (result == null) {
            result = doMatch(route, routes);
        }
        return result;
    }

    private Route doMatch(String route, List<RouteMatcher> routes) {
        if (routes != null) {
            for (RouteMatcher rm : routes) {
                Map<String, String> args = rm.matches(route);
                if (args != null) {
                    // The captured values are copied unchanged into a fresh map, so the Route does
                    // not share the matcher's map.
                    Map<String, String> decodedArgs = new HashMap<String, String>();
                    for (Map.Entry<String, String> entry : args.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        decodedArgs.put(key, value);
                    }
                    // The Route records the raw pattern, not its regex form, together with the
                    // path exactly as requested.
                    return new Route(rm.getRawRoute(), route,rm.getHandler(), decodedArgs);
                }
            }
        }
        // Null tells match to try the next list, or tells the caller that no route applies.
        return null;
    }

}
