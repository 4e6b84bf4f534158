/*
 * Turns a route pattern with angle-bracket wildcards, such as "/queues/<name>", into a regular
 * expression and tests request paths against it. The constructor parses the pattern at once. The
 * compiled Pattern is built lazily on the first call to matches, and each successful match returns
 * the wildcard names mapped to the text captured by the groups.
 */
package com.tibco.messaging.emsca.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMatcher {
    enum WildcardType {
        StringType,
        BooleanType,
        IntType,
        FloatType,
        PathType
    }

    private String raw;
    private String route;
    private List<Wildcard> wildcards;
    private RouteHandler handler;
    private Pattern pattern;

    public RouteMatcher(String route, RouteHandler handler) {
        // raw keeps the pattern as registered, while route is rewritten into regex form by parse.
        raw = route;
        this.route = route;
        this.handler = handler;
        wildcards = new ArrayList<Wildcard>();
        parse();
    }

    private void parse() {
        // A wildcard is angle-bracketed text holding no '>' or '/', so "/a/<id>/<sub>" yields two
        // wildcards, "id" then "sub", in left-to-right order.
        Pattern wildcardPattern = Pattern.compile("<([^>\\/]+)>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = wildcardPattern.matcher(route);
        while (matcher.find()) {
            String wildcardText = matcher.group();
            String groupName = matcher.group(1);
            Wildcard wildcard = new Wildcard(wildcardText, groupName);
            wildcards.add(wildcard);
        }
        for (Wildcard wc : wildcards) {
            // Each Wildcard rewrites its own placeholder inside the growing regex, so the list
            // order is kept as the group order used in matches.
            route = wc.replaceWildcardWithRegex(route);
        }
    }
    public Map<String, String> matches(String aRoute) {
        Map<String, String> args = null;
        if(pattern == null)
            pattern = Pattern.compile('^' + route + '$', Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(aRoute);      
        if (m.matches()) {
            args = new HashMap<String, String>();
            int max = Math.max(m.groupCount(), wildcards.size());
            for (int i = 0; i < max; i++) {
                Wildcard wc = wildcards.get(i);
                // Group i+1 pairs with the i-th wildcard, since group 0 is the whole match.
                args.put(wc.name, m.group(i + 1));
            }
        }
        // A null result means no match, while a pattern with no wildcards that matches yields an
        // empty map.
        return args;
    }

    public String getRawRoute() {
        return raw;
    }

    public String getRouteRegularExpression() {
        return route;
    }

    public RouteHandler getHandler() {
        return handler;
    }

}
