/*
 * Lists the client SSL settings accepted in factory and route sections. Handlers look a constant
 * up with valueOf on the uppercased key, store the converted value under its JSON name inside the
 * "ssl" object, drop obsolete entries with a warning and keep deprecated ones with a warning.
 */
package com.tibco.messaging.emsca.converter;

public enum SslClientParameter implements Parameter {
	SSL_AUTH_ONLY	("ssl_auth_only", Type.BOOLEAN, false, false),
	SSL_CIPHERS	("ssl_ciphers", Type.STRING, false, false),
	SSL_EXPECTED_HOSTNAME	("ssl_expected_hostname", Type.STRING, false, false),
	SSL_IDENTITY	("ssl_identity", Type.STRING, false, false),
	SSL_ISSUER	("ssl_issuer", Type.STRING, false, false),
	SSL_PASSWORD	("ssl_password", Type.STRING, false, false),
	SSL_PRIVATE_KEY	("ssl_private_key", Type.STRING, false, false),
	SSL_TRUSTED	("ssl_trusted", Type.STRING, false, false),
	SSL_VERIFY_HOST	("ssl_verify_host", Type.BOOLEAN, false, false),
	SSL_VERIFY_HOSTNAME	("ssl_verify_hostname", Type.BOOLEAN, false, false),
	/**
	 * These four are both deprecated and obsolete; because the obsolete check runs first, they are
	 * never converted.
	 */
	SSL_RAND_FILE ("ssl_rand_file", Type.STRING, true, true),
	SSL_RAND_EGD	("ssl_rand_egd", Type.STRING, true, true),
	SSL_RENEGOTIATE_INTERVAL	("ssl_renegotiate_interval", Type.NUMBER, true, true),
	SSL_RENEGOTIATE_SIZE	("ssl_renegotiate_size", Type.STRING, true, true),
	SSL_TRACE	("ssl_trace", Type.BOOLEAN, false, false),
	SSL_VENDOR	("ssl_vendor", Type.STRING, false, false);
	
	String jsonName;
	Type type;
	boolean deprecated;
	boolean obsolete;

	/**
	 * Argument order is JSON name, type, deprecated flag, obsolete flag.
	 */
	private SslClientParameter(String jsonName, Type type, boolean deprecated, boolean obsolete) {
		this.jsonName = jsonName;
		this.type = type;
		this.deprecated = deprecated;
		this.obsolete = obsolete;
	}

	public String getJsonName() {
		return jsonName;
	}

	public Type getType() {
		return type;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public boolean isObsolete() {
		return obsolete;
	}

}
