/*
 * Defines and reads the settings for the Avro serializer and deserializer on top of Kafka's
 * AbstractConfig. conf(ConfigDef) adds every key, with its type, default and importance, to a copy
 * of a base definition. The constructors then parse the supplied map against that definition. The
 * getters return typed values. getSchemaRegistryURLs turns either an explicit registry list or the
 * realm server list into base URLs that end in a slash.
 */
package com.tibco.messaging.kafka.avro;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration for the Avro serializer and deserializer.
 */
public class AvroSerDeConfig extends AbstractConfig {

	/**
	 * Used only by the constructor's warning about the "everyone" trust type.
	 */
	private final Logger logger = LoggerFactory.getLogger(AvroSerDeConfig.class);
	
	// realm server list
	private static final String PROPERTY_STRING_REALMSERVERS_HELP = "Pipe-delimited list of FTL Realm Server URLs";
	/**
	 * Holds several URLs separated by '|'. getSchemaRegistryURLs derives registry URLs from it
	 * when schema.registry.url is unset.
	 */
	public static final String PROPERTY_STRING_REALMSERVERS = "ftl.realmservers";
	private static final String PROPERTY_STRING_REALMSERVERS_DEFAULT = "http://localhost:8080";

	// optional comma-delimited list of schema registry URLs
	private static final String PROPERTY_STRING_SCHEMA_REGISTRY_URL_HELP = "Comma-delimited list of Schema Registry URLs; will override the list in ftl.realmservers if set";
	/**
	 * Defaults to null, and when set it takes precedence over ftl.realmservers.
	 */
	public static final String PROPERTY_STRING_SCHEMA_REGISTRY_URL = "schema.registry.url";
	
	// FTL trust type, one of {"everyone", "file", "string"}
	private static final String PROPERTY_STRING_TRUST_TYPE_HELP = "FTL trust type";
	/**
	 * Expected to be one of the HTTPS_CONNECTION_* values below; nothing here validates it.
	 */
	public static final String PROPERTY_STRING_TRUST_TYPE = "ftl.trust.type";
	
	// FTL trust file
	private static final String PROPERTY_STRING_TRUST_FILE_HELP = "FTL trust file path";
	public static final String PROPERTY_STRING_TRUST_FILE = "ftl.trust.file";

	// FTL trust certificate
	private static final String PROPERTY_STRING_TRUST_PEM_STRING_HELP = "FTL trust certificate PEM string";
	public static final String PROPERTY_STRING_TRUST_PEM_STRING = "ftl.trust.string";
	
	// FTL username
	private static final String PROPERTY_STRING_USERNAME_HELP = "FTL Realm Server username";
	public static final String PROPERTY_STRING_USERNAME = "ftl.username";

	// FTL password
	private static final String PROPERTY_PASSWORD_PASSWORD_HELP = "FTL Realm Server password";
	/**
	 * Declared with type PASSWORD, so AbstractConfig stores it as a Password object and
	 * getFTLPassword unwraps it.
	 */
	public static final String PROPERTY_PASSWORD_PASSWORD = "ftl.password";

	// trust options
	public static final String HTTPS_CONNECTION_TRUST_EVERYONE = "everyone";
	public static final String HTTPS_CONNECTION_USE_SPECIFIED_TRUST_FILE = "file";
	public static final String HTTPS_CONNECTION_USE_SPECIFIED_TRUST_STRING = "string";
	
	// schema registration strategy
	public static final String PROPERTY_STRING_SCHEMA_REGISTRATION_STRATEGY = "schema.registration.strategy";
	private static final String PROPERTY_STRING_SCHEMA_REGISTRATION_STRATEGY_HELP = "Automatically register new schemas ('auto'), do not register new schemas ('none'), or use latest schema ('latest')";
	private static final String PROPERTY_STRING_SCHEMA_REGISTRATION_STRATEGY_DEFAULT = "auto";
	public static final String PROPERTY_STRING_KEY_SUBJECT_NAME = "key.subject.name";
	private static final String PROPERTY_STRING_KEY_SUBJECT_NAME_HELP = "Subject name to use for registering new subjects. Can contain special characters: %t for topic, and %r for record name.";
	/**
	 * %t and %r are placeholders for the topic and record name. With the defaults, topic "orders"
	 * gives subjects "orders-key" and "orders-value".
	 */
	private static final String PROPERTY_STRING_KEY_SUBJECT_NAME_DEFAULT = "%t-key";
	public static final String PROPERTY_STRING_VALUE_SUBJECT_NAME = "value.subject.name";
	private static final String PROPERTY_STRING_VALUE_SUBJECT_NAME_HELP = "Subject name to use for registering new subjects. Can contain special characters: %t for topic, and %r for record name.";
	private static final String PROPERTY_STRING_VALUE_SUBJECT_NAME_DEFAULT = "%t-value";
	
	// decoder for Avro field names
	public static final String PROPERTY_STRING_FIELD_NAME_DECODER = "field.name.decoder";
	private static final String PROPERTY_STRING_FIELD_NAME_DECODER_HELP = "How to decode Avro field names. 'none' means no decoding. 'underscore' (the default) assumes field names are underscore-encoded and will decode field names back to their original names.";
	private static final String PROPERTY_STRING_FIELD_NAME_DECODER_DEFAULT = "underscore";
	
	/**
	 * Appended to each realm server URL to form a registry base URL.
	 */
	private static final String SCHEMA_REGISTRY_URL_PREFIX = "schema/v1/";

	AvroSerDeConfig(ConfigDef config, Map<String, String> parsedConfig) {
		// conf(config) runs before AbstractConfig parses the map, so every key defined below is
		// available to the getters. AbstractConfig rejects values whose type does not match.
		super(conf(config), parsedConfig);
		// Only logs a warning; "everyone" is still accepted.
		if (HTTPS_CONNECTION_TRUST_EVERYONE.equals(getFTLTrustType())) {
			logger.warn("ftl.trust.type is set to 'everyone'; this is NOT a secure configuration and is NOT recommended for production deployments");
		}
	}

	static ConfigDef conf(ConfigDef base) {
		// The base ConfigDef is copied, so the definitions added here do not modify the caller's
		// instance.
		return new ConfigDef(base)
				.define(PROPERTY_STRING_REALMSERVERS, ConfigDef.Type.STRING, PROPERTY_STRING_REALMSERVERS_DEFAULT, ConfigDef.Importance.HIGH, PROPERTY_STRING_REALMSERVERS_HELP)
				.define(PROPERTY_STRING_SCHEMA_REGISTRY_URL, ConfigDef.Type.STRING, null, ConfigDef.Importance.LOW, PROPERTY_STRING_SCHEMA_REGISTRY_URL_HELP)
				.define(PROPERTY_STRING_TRUST_TYPE, ConfigDef.Type.STRING, null, ConfigDef.Importance.LOW, PROPERTY_STRING_TRUST_TYPE_HELP)
				.define(PROPERTY_STRING_TRUST_FILE, ConfigDef.Type.STRING, null, ConfigDef.Importance.LOW, PROPERTY_STRING_TRUST_FILE_HELP)
				.define(PROPERTY_STRING_TRUST_PEM_STRING, ConfigDef.Type.STRING, null, ConfigDef.Importance.LOW, PROPERTY_STRING_TRUST_PEM_STRING_HELP)
				.define(PROPERTY_STRING_USERNAME, ConfigDef.Type.STRING, null, ConfigDef.Importance.LOW, PROPERTY_STRING_USERNAME_HELP)
				.define(PROPERTY_PASSWORD_PASSWORD, ConfigDef.Type.PASSWORD, null, ConfigDef.Importance.LOW, PROPERTY_PASSWORD_PASSWORD_HELP)
				.define(PROPERTY_STRING_SCHEMA_REGISTRATION_STRATEGY, ConfigDef.Type.STRING, PROPERTY_STRING_SCHEMA_REGISTRATION_STRATEGY_DEFAULT, ConfigDef.Importance.LOW, PROPERTY_STRING_SCHEMA_REGISTRATION_STRATEGY_HELP)
				.define(PROPERTY_STRING_KEY_SUBJECT_NAME, ConfigDef.Type.STRING, PROPERTY_STRING_KEY_SUBJECT_NAME_DEFAULT, ConfigDef.Importance.MEDIUM, PROPERTY_STRING_KEY_SUBJECT_NAME_HELP)
				.define(PROPERTY_STRING_VALUE_SUBJECT_NAME, ConfigDef.Type.STRING, PROPERTY_STRING_VALUE_SUBJECT_NAME_DEFAULT, ConfigDef.Importance.MEDIUM, PROPERTY_STRING_VALUE_SUBJECT_NAME_HELP)
				.define(PROPERTY_STRING_FIELD_NAME_DECODER, ConfigDef.Type.STRING, PROPERTY_STRING_FIELD_NAME_DECODER_DEFAULT, ConfigDef.Importance.MEDIUM, PROPERTY_STRING_FIELD_NAME_DECODER_HELP);
	}
	
	String[] getSchemaRegistryURLs() {
		String value = getString(PROPERTY_STRING_SCHEMA_REGISTRY_URL);
		if (value != null) {
			String[] schemaRegistryURLs = value.split(",");
			for (int i=0; i<schemaRegistryURLs.length; i++) {
				if (!schemaRegistryURLs[i].endsWith("/")) {
					if (!schemaRegistryURLs[i].equals("%cache%")) {
						schemaRegistryURLs[i] = schemaRegistryURLs[i] + "/";
					}
				}
			}
			return schemaRegistryURLs;
		}
		value = getFTLRealmServerURLs();
		if (value != null) {
			String[] schemaRegistryURLs = value.split("\\|");
			for (int i=0; i<schemaRegistryURLs.length; i++) {
				if (!schemaRegistryURLs[i].endsWith("/")) {
					schemaRegistryURLs[i] = schemaRegistryURLs[i] + "/";
				}
				schemaRegistryURLs[i] = schemaRegistryURLs[i] + SCHEMA_REGISTRY_URL_PREFIX;
			}
			return schemaRegistryURLs;
		}
		// Reached only when both settings are null. Because ftl.realmservers has a non-null
		// default, that needs an explicit null value.
		return new String[0];
	}

	String getFTLRealmServerURLs() {
		return getString(PROPERTY_STRING_REALMSERVERS);
	}
	
	String getFTLTrustType() {
		return getString(PROPERTY_STRING_TRUST_TYPE);
	}
	
	String getFTLTrustFile() {
		return getString(PROPERTY_STRING_TRUST_FILE);
	}
	
	String getFTLTrustString() {
		return getString(PROPERTY_STRING_TRUST_PEM_STRING);
	}
	
	String getFTLUsername() {
		return getString(PROPERTY_STRING_USERNAME);
	}
	
	String getFTLPassword() {
		// Returns null when no password is configured; otherwise it returns the plain text held by
		// the Password wrapper.
		Password pass = getPassword(PROPERTY_PASSWORD_PASSWORD);
		if (pass != null) {
			return pass.value();
		}
		return null;
	}
	
	String getSchemaRegistrationStrategy() {
		return getString(PROPERTY_STRING_SCHEMA_REGISTRATION_STRATEGY);
	}
	
	String getKeySubjectName() {
		return getString(PROPERTY_STRING_KEY_SUBJECT_NAME);
	}
	
	String getValueSubjectName() {
		return getString(PROPERTY_STRING_VALUE_SUBJECT_NAME);
	}
	
	String getFieldNameDecoder() {
		return getString(PROPERTY_STRING_FIELD_NAME_DECODER);
	}

	AvroSerDeConfig(Map<String, String> parsedConfig) {
		// Starts from an empty ConfigDef, so only the keys defined by conf(ConfigDef) are
		// recognized.
		this(conf(), parsedConfig);
	}

	static ConfigDef conf() {
		return new ConfigDef();
	}
}
