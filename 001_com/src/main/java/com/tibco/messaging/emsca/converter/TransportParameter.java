/*
 * Enumerates the transport parameters, giving each its JSON property name, value Type and
 * deprecated and obsolete flags, which the Parameter getters return unchanged. In every constant
 * the two flags hold the same value, and every type used is STRING, NUMBER or BOOLEAN, never
 * ARRAY. A NUMBER value goes through Type.toJsonValue, which parses it with Long.parseLong and
 * maps a blank string to null. A BOOLEAN value accepts spellings such as "yes", "on" or "disabled"
 * in any case.
 */
package com.tibco.messaging.emsca.converter;

/**
 * This enum lists all known transport parameters, along with their corresponding json names and
 * other properties, such as whether they are deprecated.
 */

public enum TransportParameter implements Parameter {
	/**
	 * Arguments are JSON name, value type, deprecated, obsolete, in that order.
	 */
	CM_NAME("cm_name", Type.STRING, false, false),
	DAEMON("daemon", Type.STRING, false, false),
	DEFAULT_TTL("default_ttl", Type.NUMBER, false, false),
	DELIVERY_MODE("delivery_mode", Type.STRING, true, true),
	EXPLICIT_CONFIG_ONLY("explicit_config_only", Type.BOOLEAN, false, false),
	EXPORT_HEADERS("export_headers", Type.BOOLEAN, false, false),
	EXPORT_PROPERTIES("export_properties", Type.BOOLEAN, false, false),
	GMD_FILE_DELETE("gmd_file_delete", Type.BOOLEAN, true, true), 
	IMPORT_SS_HEADERS("import_ss_headers", Type.STRING, true, true),
	LB_MODE("lb_mode", Type.STRING, true, true),
	LEDGER_FILE("ledger_file", Type.STRING, false, false),
	NAME("name", Type.STRING, false, false),
	NETWORK("network", Type.STRING, false, false),
	PASSWORD("password", Type.STRING, true, true),
	PROJECT("project", Type.STRING, true, true), 
	QUEUE_IMPORT_DM("queue_import_dm", Type.STRING, false, false),
	REQUEST_OLD("request_old", Type.BOOLEAN, false, false),
	RV_QUEUE_POLICY("rv_queue_policy", Type.STRING, false, false), 
	RV_TPORT("rv_tport", Type.STRING, false, false), 
	SERVER_NAMES("server_names", Type.STRING, true, true),
	/**
	 * NUMBER, so a configured service such as "7500" becomes the long 7500, while a named service
	 * would fail Long.parseLong.
	 */
	SERVICE("service", Type.NUMBER, false, false), 
	SYNC_LEDGER("sync_ledger", Type.BOOLEAN, false, false),
	TEMP_DESTINATION_TIMEOUT("temp_destination_timeout", Type.NUMBER, false, false),
	TOPIC_IMPORT_DM("topic_import_dm", Type.STRING, false, false),
	TYPE("type", Type.STRING, false, false),
	USERNAME("username", Type.STRING, true, true),
	ENDPOINT("endpoint", Type.STRING, false, false),
	/**
	 * From here the JSON names no longer follow the constant names: EXPORT_FORMAT maps to
	 * "format", IMPORT_MATCH_STRING to "matcher".
	 */
	EXPORT_FORMAT("format", Type.STRING, false, false), 
	EXPORT_CONSTANT("constant", Type.STRING, false, false), 
	IMPORT_SUBSCRIBER_NAME("subscriber", Type.STRING, false, false), 
	IMPORT_MATCH_STRING("matcher", Type.STRING, false, false),
	OVERRIDE_LB_MODE("override_lb_mode", Type.BOOLEAN, true, true),
	PRESERVE_GMD("preserve_gmd", Type.STRING, true, true),
	RESTART_LISTENER_INTERVAL("restart_listener_interval", Type.NUMBER, false, false), 
	/**
	 * The trailing comma and lone semicolon let new constants be appended without touching the
	 * line above.
	 */
	;
	
	String jsonName;
	Type type;
	boolean deprecated;
	boolean obsolete;
	
	private TransportParameter(String str, Type t, boolean deprecated, boolean obsolete) {
		jsonName = str;
		type = t;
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
