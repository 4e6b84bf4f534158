/*
 * Rewrites secret fields of a server model in place and reports whether anything changed.
 * transform visits a fixed set of password fields in the tibemsd section, its ssl, ft_ssl and ftl
 * subsections, users, routes, factories and dbstore entries. It hands each field to encodeNode,
 * which alters only values containing the "$b64m$" marker.
 */
package com.tibco.messaging.emsca.model;

import com.tibco.messaging.emsca.util.SecretCodec;

import java.io.IOException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Each function in this class is meant to perform a transformation for a particular data file property.
 * 
 */
public class EmsModelTransformations {
	
	public static boolean transform( EmsServerModel model ) throws IOException {
		boolean changed = false;

		JSONObject tibemsd = model.getTibemsd();
		if (encodeNode( tibemsd, "password", false )) {
			changed = true;
		}
		if (encodeNode( tibemsd, "ldap_credential", false )) {
			changed = true;
		}
		if (encodeNode( ((JSONObject) tibemsd.get("ssl")), "ssl_password", false )) {
			changed = true;
		}
		if (encodeNode( ((JSONObject) tibemsd.get("ssl")), "secondary_ssl_password", false )) {
			changed = true;
		}
		if (encodeNode( ((JSONObject) tibemsd.get("ft_ssl")), "ssl_password", false )) {
			changed = true;
		}

		// User passwords are hashed through SecretCodec.hash. Every other field passes hash=false
		// and goes through SecretCodec.mangle.
		if (encodeNodes( model.getUsers(), "password", null, true )) {
			changed = true;
		}
		if (encodeNodes( model.getRoutes(), "ssl_password", "ssl", false )) {
			changed = true;
		}
		if (encodeNodes( model.getFactories(), "ssl_password", "ssl", false )) {
			changed = true;
		}

		if (encodeNode((JSONObject) tibemsd.get("ftl"), "password", false )) {
			changed = true;
		}

		JSONArray dbstores = model.getStores();
		if (dbstores != null) {
			int max = dbstores.size();
			for (int i = 0; i < max; i++) {
				JSONObject jo = (JSONObject) dbstores.get(i);
				// Only stores whose type is "dbstore" are checked for a driver password; other
				// stores are skipped.
				if ("dbstore".equals(jo.get("type"))) {
					if (encodeNode(jo, "dbstore_driver_password", false)) {
						changed = true;
					}
				}
			}
		}

		return changed;
	}

	private static boolean encodeNodes(JSONArray nodes, String srcKey, String subPropKey, boolean hash) throws IOException {
		boolean retVal = false;
		if (nodes != null) {
			int max = nodes.size();
			for (int i = 0; i < max; i++) {
				JSONObject jo = (JSONObject) nodes.get(i);
				// With subPropKey set, the field is read from the nested object, such as a route's
				// "ssl" object, rather than from the element itself.
				if (subPropKey != null) {
					jo = (JSONObject) jo.get(subPropKey);
				}
				if (encodeNode( jo, srcKey, hash )) {
					retVal = true;
				}
			}
		}
		return retVal;
	}
	
	private static boolean encodeNode( JSONObject jo, String srcKey, boolean hash ) throws IOException {
		boolean retVal = false;
		// A null object, such as an absent "ssl" or "ftl" section, is skipped, so callers do not
		// need to check for optional sections.
		if (jo != null) {
			String value = (String) jo.get( srcKey );
			if (value != null && value.indexOf( "$b64m$" ) != -1) {
				value = hash ? SecretCodec.hash( value ) : SecretCodec.mangle( value );
				jo.put( srcKey, value );
				retVal = true;
			}
		}
		return retVal;
	}
	
}
