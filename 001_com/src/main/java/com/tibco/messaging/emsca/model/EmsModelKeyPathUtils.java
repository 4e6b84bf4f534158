/*
 * Classifies a KeyPath by its model path so callers can tell which part of the server model a path
 * addresses. The list helpers read the split path components and treat a path as a list element
 * only when its second component is an integer. The is...Path tests are plain prefix matches on
 * the model path string. The two property tests compare only the last path segment against a fixed
 * set of names.
 */
package com.tibco.messaging.emsca.model;

import com.tibco.messaging.emsca.util.KeyPath;

import java.util.Arrays;
import java.util.List;

/**
 * This class contains convenience methods for obtaining or evaluating properties of keypaths.
 * 
 */
public class EmsModelKeyPathUtils {

	/**
	 * Returns the keypath list type (i.e. "users", "groups", etc.) 
	 * @param keyPath
	 * @return keypath list type (i.e. "users", "groups", etc.)
	 */
	public static String getListType( KeyPath keyPath ) {
		// For components [users, 3, password] this returns "users". For [tibemsd, ssl] the parse
		// fails and null is returned, as it is for a path with a single component.
		String[] modelPathComponents = keyPath.getModelPathComponents(); // [ users, ##, ... ]
		if (modelPathComponents.length > 1) {
			try {
				Integer.parseInt(modelPathComponents[1]);
				return modelPathComponents[0];
			}
			catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Uses the same test as getListType, but returns the parsed position, which is 3 for [users,
	 * 3, password].
	 */
	public static Integer getListTypeIndex( KeyPath keyPath ) {
		String[] modelPathComponents = keyPath.getModelPathComponents(); // [ users, ##, ... ]
		if (modelPathComponents.length > 1) {
			try {
				return Integer.parseInt(modelPathComponents[1]);
			}
			catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
	
	public static boolean isAclPath( KeyPath keyPath ) {
		String modelPath = keyPath.getModelPath();
		return modelPath.startsWith( "/acls/" );
	}
	
	public static boolean isFtPath( KeyPath keyPath ) {
		String modelPath = keyPath.getModelPath();
		return modelPath.startsWith( "/tibemsd/ft_" );
	}

	public static boolean isSslPath( KeyPath keyPath ) {
		String modelPath = keyPath.getModelPath();
		return modelPath.startsWith( "/tibemsd/ssl/" ) || modelPath.startsWith( "/tibemsd/jaas_" ) || modelPath.startsWith( "/tibemsd/jaci_" ) || modelPath.startsWith( "/tibemsd/fips140-2" );
	}

	public static boolean isLdapPath( KeyPath keyPath ) {
		String modelPath = keyPath.getModelPath();
		return modelPath.startsWith( "/tibemsd/ldap_" );
	}

	/**
	 * The trailing slash means "/users" itself does not match; only paths below it do.
	 */
	public static boolean isUserPath( KeyPath keyPath ) {
		String modelPath = keyPath.getModelPath();
		return modelPath.startsWith( "/users/" );
	}
	
	public static boolean isGroupPath( KeyPath keyPath ) {
		String modelPath = keyPath.getModelPath();
		return modelPath.startsWith( "/groups/" );
	}

	/**
	 * Unlike the other prefix tests, this one also accepts the bare list path "/stores".
	 */
	public static boolean isStoresPath( KeyPath keyPath ) {
		String modelPath = keyPath.getModelPath();
		return modelPath.startsWith( "/stores/" ) || modelPath.equals("/stores");
	}
	
	public static boolean isQueuePath( KeyPath keyPath ) {
		String modelPath = keyPath.getModelPath();
		return modelPath.startsWith( "/queues/" );
	}
	
	/**
	 * The property is the text after the last slash, so "/tibemsd/routing" yields "routing". A
	 * path with no slash is compared whole, since lastIndexOf gives -1.
	 */
	public static boolean isRouteViewProperty(KeyPath keyPath) {
		String path = keyPath.getModelPath();
		int index = path.lastIndexOf('/');
		String property = path.substring(index+1);
		
		final String[] props = { 
				"route_recover_count", "route_recover_interval", "routing" 
			};

		List<String> buf = Arrays.asList(props);
		return buf.contains(property); 
	}
	
	public static boolean isTraceLogProperty(KeyPath keyPath) {
		String keypath = keyPath.getModelPath();
		int index = keypath.lastIndexOf('/');
		String property = keypath.substring(index+1);
		
		final String[] props = { 
				"logfile", "log_trace" , "logfile_max_size", "logfile_max_count", 
				"console_trace", "client_trace", "client_trace_filter", "client_trace_host", 
				"server_rate_interval", "statistics", "rate_interval", "detailed_statistics", 
				"statistics_cleanup_interval", "max_stat_memory", "max_msg_field_print_size", 
				"max_msg_print_size" ,
		};

		List<String> buf = Arrays.asList(props);
		return buf.contains(property); 
	}
}
