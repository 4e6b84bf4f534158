/*
 * Carries the result of a successful route match: the pattern text that matched, the concrete
 * request path, the handler chosen and the wildcard values taken from the path. Handlers read the
 * wildcard values through typed getters that parse the stored strings on each call.
 */
package com.tibco.messaging.emsca.handlers;

import java.util.Map;

public class Route {

    String routeMatcher;
    String matchedRoute;
    Map<String, String> parsedRouteData;
    RouteHandler handler;

    public Route(String routeMatcher, String matchedRoute, RouteHandler handler, Map<String, String> parsedRouteData) {
        this.routeMatcher = routeMatcher;
        this.matchedRoute = matchedRoute;
        this.handler = handler;
        this.parsedRouteData = parsedRouteData;
    }

    public boolean containsParameter(String name) {
        return parsedRouteData.containsKey(name);
    }

    public String getStringParam(String name) {
        return parsedRouteData.get(name);
    }

    public long getLongParam(String name) throws NumberFormatException {
        // A missing parameter gives parseLong a null, which throws NumberFormatException just like
        // malformed text does.
        return Long.parseLong(parsedRouteData.get(name));
    }

    public int getIntParam(String name) throws NumberFormatException {
        return Integer.parseInt(parsedRouteData.get(name));
    }

    /**
     * The default is used only when the name is absent; a name that is present but not numeric
     * still throws NumberFormatException.
     */
    public Integer getIntParam(String name, Integer defaultValue) {
        if(containsParameter(name))
            return getIntParam(name);
        else
            return defaultValue;
    }
    public short getShortParam(String name) throws NumberFormatException {
        // Values outside -32768..32767, such as "40000", throw NumberFormatException.
        return Short.parseShort(parsedRouteData.get(name));
    }

    public boolean getBooleanParameter(String name) {
        // This never throws: only "true" in any letter case gives true, and a missing name or any
        // other text gives false.
        return Boolean.parseBoolean(parsedRouteData.get(name));
    }

    public RouteHandler getRouteHandler() {
        return handler;
    }

    /**
     * @return the routeMatcher
     */
    public String getRouteMatcher() {
        return routeMatcher;
    }

    /**
     * @return the parsedRouteData
     */
    public Map<String, String> getParsedData() {
        // The live map is returned, so changes made by callers are seen by later getters on this
        // Route.
        return parsedRouteData;
    }

    /**
     * @return the matchedRoute
     */
    public String getMatchedRoute() {
        return matchedRoute;
    }

    @Override
    public String toString() {
        // Yields text such as "[routeMatcher:/q/<id> matchedRoute:/q/7 parsed:{id=7}]"; a null
        // parsed map would throw here.
        StringBuilder sb = new StringBuilder();
        sb.append("[routeMatcher:").append(routeMatcher)
        .append(" matchedRoute:").append(matchedRoute)
        .append(" parsed:").append(parsedRouteData.toString())
        .append("]");
        return sb.toString();
    }
}
