package com.tibco.messaging.emsca.handlers;

/**
 * An individual wildcard.
 */
class Wildcard {
	String raw;
	String name;
	RouteMatcher.WildcardType type;

	/**
	 * raw is the full wildcard text that is later replaced. contents "int:id" gives name "id" and
	 * IntType. An unknown prefix such as "x:id" still takes the name "id" but stays StringType. No
	 * colon gives StringType with the whole contents as the name.
	 */
	public Wildcard(String raw, String contents) {
		this.raw = raw;
		name = contents;
		type = RouteMatcher.WildcardType.StringType;
		int index = contents.indexOf(':');
		if (index > -1) {
			// If there's a colon in the contents, use the ":" to figure out the
			// name and type.
			String typeStr = contents.substring(0, index);
			name = contents.substring(index + 1);
			if ("int".equals(typeStr)) {
				type = RouteMatcher.WildcardType.IntType;
			} else if ("boolean".equals(typeStr)) {
				type = RouteMatcher.WildcardType.BooleanType;
			} else if ("float".equals(typeStr)) {
				type = RouteMatcher.WildcardType.FloatType;
			} else if ("path".equals(typeStr)) {
				type = RouteMatcher.WildcardType.PathType;
			}
		}
	}

	/**
	 * Replace a wildcard in the raw route with a regular expression that
	 * matches the type.
	 * 
	 * @param rawRoute
	 *            The raw route.
	 */
	public String replaceWildcardWithRegex(String rawRoute) {
		// String.replace swaps every literal occurrence of raw. PathType may span '/', while
		// StringType stops at it. The FloatType pattern holds a nested group, so capture groups
		// after it shift by one.
		String route = rawRoute;
		switch (type) {
		case PathType:
			route = route.replace(raw, "(.+)");
			break;
		case BooleanType:
			route = route.replace(raw, "(true|false)");
			break;
		case IntType:
			route = route.replace(raw, "([-+]?\\d+)");
			break;
		case FloatType:
			route = route.replace(raw, "([-+]?\\d+(\\.\\d+)?)");
			break;
		case StringType:
		default:
			route = route.replace(raw, "([^/]+)");
			break;
		}
		return route;
	}
}
