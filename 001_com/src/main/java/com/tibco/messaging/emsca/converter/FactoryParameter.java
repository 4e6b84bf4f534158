/*
 * Enumerates connection factory parameters, pairing each constant with the JSON property name it
 * is written under, the value Type it expects, and deprecated and obsolete flags, all reported
 * through the Parameter interface getters.
 */
package com.tibco.messaging.emsca.converter;

/** An enumeration of the factory parameters applicable to EMSCA. 
 */

public enum FactoryParameter implements Parameter {
	CLIENTID 				("clientid",	 				Type.STRING, false, false ),
	CONNECT_ATTEMPT_COUNT 	("connect_attempt_count",		Type.NUMBER, false, false ),
	CONNECT_ATTEMPT_DELAY	("connect_attempt_delay",		Type.NUMBER, false, false ),
	CONNECT_ATTEMPT_TIMEOUT	("connect_attempt_timeout",		Type.NUMBER, false, false ),
	METRIC 					("metric", 						Type.STRING, false, false ),
	MULTICAST_DAEMON 		("multicast_daemon", 			Type.STRING, false, false ),
	RECONNECT_ATTEMPT_COUNT	("reconnect_attempt_count", 	Type.NUMBER, false, false ),
	RECONNECT_ATTEMPT_DELAY	("reconnect_attempt_delay", 	Type.NUMBER, false, false ),
	RECONNECT_ATTEMPT_TIMEOUT("reconnect_attempt_timeout", 	Type.NUMBER, false, false ),
	TYPE 					("type", 						Type.STRING, false, false ),
	URL 					("url", 						Type.STRING, false, false ),
	MULTICAST				("multicast",					Type.BOOLEAN, false, false ),
	MULTICAST_ENABLED		("multicast_enabled",			Type.BOOLEAN, false, false ),
	/**
	 * The trailing comma before the semicolon is legal Java and lets a constant be appended
	 * without editing the previous line.
	 */
	;

	String jsonName;
	Type type;
	/**
	 * Every constant listed here passes false for both flags, so isDeprecated and isObsolete
	 * return false for all of them.
	 */
	boolean deprecated;
	boolean obsolete;
	
	private FactoryParameter(String jsonName, Type type, boolean deprecated, boolean obsolete) {
		this.jsonName = jsonName;
		this.type = type;
		this.deprecated = deprecated; 
		this.obsolete = obsolete;
	}
	
	@Override
	public String getJsonName() {
		return jsonName;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public boolean isDeprecated() {
		return deprecated;
	}

	@Override
	public boolean isObsolete() {
		return obsolete;
	}
}
