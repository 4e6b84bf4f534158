/*
 * Shared base of the Avro serializer and deserializer: configure copies the settings into the
 * package-private fields and builds or takes a SchemaRegistryCache, which subclasses use together
 * with the fixed primitive and logical-type schemas. The static block changes the process-wide
 * GenericData instance once, when the class is first loaded.
 */
package com.tibco.messaging.kafka.avro;

import com.tibco.messaging.schema.registry.SchemaRegistryCache;

import java.util.Map;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.data.TimeConversions;
import org.apache.avro.generic.GenericData;

/**
 * What the Avro serializer and deserializer share: the wire header, the schemas of the plain Java types,
 * the schema registry client and the configuration.
 * <p>
 * A message is {@link #HEADER_MAGIC}, the schema id as a 4-byte big-endian integer, then the Avro binary data.
 */
public class AvroSerDe {
	static final byte[] HEADER_MAGIC = { 0x00 };

	static final Schema BYTE_ARRAY_SCHEMA = Schema.create(Schema.Type.BYTES);
	static final Schema INTEGER_SCHEMA = Schema.create(Schema.Type.INT);
	static final Schema LONG_SCHEMA = Schema.create(Schema.Type.LONG);
	static final Schema FLOAT_SCHEMA = Schema.create(Schema.Type.FLOAT);
	static final Schema DOUBLE_SCHEMA = Schema.create(Schema.Type.DOUBLE);
	static final Schema BOOLEAN_SCHEMA = Schema.create(Schema.Type.BOOLEAN);
	static final Schema STRING_SCHEMA = Schema.create(Schema.Type.STRING);
	/**
	 * Each logical type is added to a fresh base schema, so each constant is its own Schema
	 * object: uuid sits on STRING, date on INT, and the time and timestamp types on LONG, all in
	 * microseconds.
	 */
	static final Schema UUID_SCHEMA = LogicalTypes.uuid().addToSchema(Schema.create(Schema.Type.STRING));
	static final Schema DATE_SCHEMA = LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT));
	static final Schema TIME_MICROS_SCHEMA = LogicalTypes.timeMicros().addToSchema(Schema.create(Schema.Type.LONG));
	static final Schema LOCAL_TIMESTAMP_MICROS_SCHEMA = LogicalTypes.localTimestampMicros().addToSchema(Schema.create(Schema.Type.LONG));
	static final Schema TIMESTAMP_MICROS_SCHEMA = LogicalTypes.timestampMicros().addToSchema(Schema.create(Schema.Type.LONG));

	static {
		// Registering the conversions on the shared GenericData singleton makes every generic
		// reader and writer in the JVM that uses it map these logical types to UUID, BigDecimal,
		// LocalDate, LocalTime, LocalDateTime and Instant, rather than to raw strings, bytes, ints
		// or longs.
		GenericData data = GenericData.get();
		data.addLogicalTypeConversion(new Conversions.UUIDConversion());
		data.addLogicalTypeConversion(new Conversions.DecimalConversion());
		data.addLogicalTypeConversion(new TimeConversions.DateConversion());
		data.addLogicalTypeConversion(new TimeConversions.TimeMicrosConversion());
		data.addLogicalTypeConversion(new TimeConversions.LocalTimestampMicrosConversion());
		data.addLogicalTypeConversion(new TimeConversions.TimestampMicrosConversion());
	}

	SchemaRegistryCache cache;
	boolean isKey;
	String keySubjectName;
	String valueSubjectName;
	String schemaRegistrationStrategy;

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void configure(Map<String, ?> configs, boolean isKey) {
		AvroSerDeConfig config = new AvroSerDeConfig((Map) configs);
		// Builds a new registry client from the URLs, trust settings and credentials; its
		// constructor throws IllegalArgumentException when the trust cannot be set up.
		configure(config, isKey, new SchemaRegistryCache(config.getSchemaRegistryURLs(),
				config.getFTLTrustType(),
				config.getFTLTrustFile(),
				config.getFTLTrustString(),
				config.getFTLUsername(),
				config.getFTLPassword()));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	void configure(Map<String, ?> configs, boolean isKey, SchemaRegistryCache cache) {
		// Same as the public variant, but keeps a cache the caller already has, so several
		// instances can share one client.
		configure(new AvroSerDeConfig((Map) configs), isKey, cache);
	}

	/**
	 * Only copies settings, and building the cache contacts no registry, so an unreachable
	 * registry or wrong credentials show up at the first lookup.
	 */
	private void configure(AvroSerDeConfig config, boolean isKey, SchemaRegistryCache cache) {
		this.cache = cache;
		this.isKey = isKey;
		this.keySubjectName = config.getKeySubjectName();
		this.valueSubjectName = config.getValueSubjectName();
		this.schemaRegistrationStrategy = config.getSchemaRegistrationStrategy();
	}
}
