/*
 * Turns a Java object into a Kafka message payload made of the inherited header magic bytes, a
 * 4-byte schema ID and either Avro binary or, for byte arrays, the raw bytes. The public serialize
 * picks a schema from the object's runtime type, resolves its ID through the schema cache under a
 * subject built from a template, and then encodes. Each thread keeps one output stream and one
 * encoder, which are reused across calls. Each call returns a fresh array.
 */
package com.tibco.messaging.kafka.avro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.UUID;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumWriter;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Serializes a Java object to Avro data.
 *
 * @see Serializer
 */
public class AvroSerializer extends AvroSerDe implements Serializer<Object> {
	// ByteArrayOutputStream whose reset() keeps the header magic bytes written
	// at construction, so only the schema ID and payload are rewritten.
	private static final class AvroSerializerOutputStream extends ByteArrayOutputStream {
		/**
		 * Reused for every ID. ByteBuffer is big-endian by default, so ID 5 is written as 00 00 00
		 * 05.
		 */
		private ByteBuffer         idBuffer = ByteBuffer.allocate(4);

		@Override
		public void reset() {
			// Count is set back to the header length rather than 0, so the magic bytes stay and
			// later writes overwrite only what follows them.
			count = HEADER_MAGIC.length;
		}

		private AvroSerializerOutputStream() {
			try {
				write(HEADER_MAGIC);
			} catch (IOException e) {
				throw new SerializationException("Could not write header magic byte");
			}
		}

		private void writeID(int id) {
			// The absolute putInt leaves the buffer position alone, so the buffer needs no clear
			// or flip between calls.
			idBuffer.putInt(0, id);

			try {
				write(idBuffer.array());
			} catch (IOException e) {
				throw new SerializationException("Could not write Avro schema ID");
			}
		}
	}

	private static class ThreadLocalAvroSerializerOutputStream extends ThreadLocal<AvroSerializerOutputStream> {
		@Override
		protected AvroSerializerOutputStream initialValue() {
			return new AvroSerializerOutputStream();
		}
	}

	/**
	 * Static and thread-local: every serializer on one thread shares a stream, while threads never
	 * share one.
	 */
	private static ThreadLocalAvroSerializerOutputStream outStream = new ThreadLocalAvroSerializerOutputStream();

	private static class ThreadLocalAvroSerializerBinaryEncoder extends ThreadLocal<BinaryEncoder> {
		private final EncoderFactory encoderFactory = EncoderFactory.get();

		@Override
		protected BinaryEncoder initialValue() {
			return encoderFactory.directBinaryEncoder(outStream.get(), null);
		}

		@Override
		public BinaryEncoder get() {
			BinaryEncoder currentEnc = super.get();
			// Passing the current encoder lets the factory reconfigure and reuse it. The stored
			// value is replaced only when a different instance comes back.
			BinaryEncoder nextEnc = encoderFactory.directBinaryEncoder(outStream.get(), currentEnc);

			if (nextEnc != currentEnc) {
				super.set(nextEnc);
			}

			return nextEnc;
		}
	}

	private static ThreadLocalAvroSerializerBinaryEncoder binaryEncoder = new ThreadLocalAvroSerializerBinaryEncoder();

	byte[] serialize(Schema schema, int id, Object data) {
		AvroSerializerOutputStream os = outStream.get();
		// Must come before writeID so the ID lands right after the magic bytes and no payload from
		// an earlier call is left over.
		os.reset();
		os.writeID(id);

		try {
			if (data instanceof byte[]) {
				// Raw bytes are written as-is without Avro encoding.
				os.write((byte[])data);
			} else {
				BinaryEncoder enc = binaryEncoder.get();
				DatumWriter<Object> dw = null;

				// The "_reflection" mark is added only by the POJO fallback in
				// getSchemaFromObject. Those objects need the reflection writer, and everything
				// else uses the generic writer.
				if (schema.getProp("_reflection") != null) {
					dw = new ReflectDatumWriter<Object>(schema);
				} else {
					dw = new GenericDatumWriter<Object>(schema);
				}

				dw.write(data, enc);
				enc.flush();
			}
		} catch (Exception e) {
			throw new SerializationException("Could not write serialized Avro message: "+e.getMessage());
		}

		// Copies exactly count bytes, so the thread's buffer can be overwritten by the next call.
		return os.toByteArray();
	}

	Schema getSchemaFromObject(Object data) {
		Schema schema = null;

		if (data instanceof byte[]) {
			schema = BYTE_ARRAY_SCHEMA;
		}
		else if (data instanceof Integer) {
			schema = INTEGER_SCHEMA;
		}
		else if (data instanceof Long) {
			schema = LONG_SCHEMA;
		}
		else if (data instanceof Float) {
			schema = FLOAT_SCHEMA;
		}
		else if (data instanceof Double) {
			schema = DOUBLE_SCHEMA;
		}
		else if (data instanceof Boolean) {
			schema = BOOLEAN_SCHEMA;
		}
		else if (data instanceof CharSequence) {
			schema = STRING_SCHEMA;
		}
		else if (data instanceof GenericContainer) {
			schema = ((GenericContainer)data).getSchema();
		}
		else if (data instanceof BigDecimal) {
			// Precision and scale come from the value itself, so 12.345 yields precision 5 and
			// scale 3, and a new schema is parsed on every call.
			schema = new Schema.Parser().parse("{\"type\" : \"bytes\", " +
			   "\"logicalType\" : \"decimal\", " +
			   "\"precision\" : " + ((BigDecimal)data).precision() + ", " +
			   "\"scale\" : " + ((BigDecimal)data).scale() +"}");
		}
		else if (data instanceof UUID) {
			schema = UUID_SCHEMA;
		}
		else if (data instanceof LocalDate) {
			schema = DATE_SCHEMA;
		}
		else if (data instanceof LocalTime) {
			schema = TIME_MICROS_SCHEMA;
		}
		else if (data instanceof LocalDateTime) {
			schema = LOCAL_TIMESTAMP_MICROS_SCHEMA;
		}
		else if (data instanceof Instant) {
			schema = TIMESTAMP_MICROS_SCHEMA;
		} else {
			//
			// Try to interpret object as a map or POJO.
			//

			schema = ReflectData.get().getSchema(data.getClass());
			// Read by serialize to choose the reflection-based writer.
			schema.addProp("_reflection", "true");
		}

		return schema;
	}

	int getSchemaID(String topic, Schema schema) {
		String subject;

		if (isKey)
			subject = keySubjectName;
		else
			subject = valueSubjectName;

		// Fills the subject template: %t becomes the topic, %r the schema's full name and %% a
		// literal percent. For example, "%t-value" with topic orders gives "orders-value".
		subject = subject.replace("%t", topic).replace("%r", schema.getFullName()).replace("%%", "%");

		if (subject.isEmpty()) {
			throw new SerializationException("Subject cannot be empty");
		}

		try {
			int id = 0;

			// With "auto" the cache is asked to register the schema. "none" needs this exact
			// schema to exist already, and "latest" asks for version -1 of the subject. An ID of 0
			// counts as not found.
			if (schemaRegistrationStrategy.equalsIgnoreCase("auto")) {
				id = cache.putSchema(subject, schema);
			} else
			if (schemaRegistrationStrategy.equalsIgnoreCase("none")) {
				id = cache.getSchemaID(subject, schema);

				if (id == 0) {
					throw new SerializationException("No matching schema found and automatic schema registration not enabled.");
				}
			} else
			if (schemaRegistrationStrategy.equalsIgnoreCase("latest")) {
				id = cache.getSchemaID(subject, -1);

				if (id == 0) {
					throw new SerializationException("No matching schema found and automatic schema registration not enabled.");
				}
			} else {
				throw new SerializationException("Unknown schema.registration.strategy value '"+schemaRegistrationStrategy+"'");
			}

			return id;
		} catch (IOException e) {
			throw new SerializationException("Could not register new Avro schema: "+e.getMessage());
		}
	}

	public byte[] serialize(String subject, Object data) {
		// A null value yields a null payload without consulting the cache.
		if (data == null) {
			return null;
		}

		Schema schema = getSchemaFromObject(data);

		if (schema == null) {
			throw new SerializationException("Could not serialize unsupported object type: "+data.getClass().getName());
		}

		// Kafka passes the topic as the first argument, which is what fills %t in the subject
		// template.
		int id = getSchemaID(subject, schema);

		return serialize(schema, id, data);
	}
}
