/*
 * Turns Kafka record bytes into Avro values. Each record starts with a 5-byte header: a magic
 * byte, then a big-endian 4-byte schema ID. deserialize(String, byte[]) points a per-thread
 * reusable stream at the bytes, reads the ID, gets the writer schema, and then chooses how to read
 * the rest. A plain BYTES schema is copied out as raw bytes. If a generated class exists for the
 * schema, a specific reader is used, with reflection and generic readers as fallbacks; otherwise a
 * generic reader is used. Readers are kept in synchronized LRU maps shared by all threads, while
 * the stream, decoder and lookup key are thread-local and reused on every call.
 */
package com.tibco.messaging.kafka.avro;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificRecord;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroDeserializer extends AvroSerDe implements Deserializer<Object> {
	
	private final Logger logger = LoggerFactory.getLogger(AvroDeserializer.class);
	
	/**
	 * These maps are wrapped with Collections.synchronizedMap because one deserializer instance
	 * can be used from several threads. The specific and reflection maps are keyed by class plus
	 * writer schema; the generic map is keyed by schema alone.
	 */
	private final Map<ClassAndSchema, SpecificDatumReader> specificDatumReaderCache = Collections.synchronizedMap(new LRUCacheMap<ClassAndSchema, SpecificDatumReader>());
	private final Map<Schema, GenericDatumReader<Object>> genericDatumReaderCache = Collections.synchronizedMap(new LRUCacheMap<Schema, GenericDatumReader<Object>>());
	private final Map<ClassAndSchema, ReflectDatumReader<Object>> reflectDatumReaderCache = Collections.synchronizedMap(new LRUCacheMap<ClassAndSchema, ReflectDatumReader<Object>>());
	
	/**
	 * Mutable cache key. Its fields are reassigned for lookups, so any instance stored in a map
	 * must be a fresh one that is never changed afterwards.
	 */
	private static class ClassAndSchema {
		private Class clazz;
		private Schema schema;
		
		ClassAndSchema(Class clazz, Schema schema) {
			this.clazz = clazz;
			this.schema = schema;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (obj.getClass() != getClass()) {
				return false;	
			}

			final ClassAndSchema other = (ClassAndSchema)obj;
			if (!this.schema.equals(other.schema)) {
				return false;
			}
			if (!this.clazz.equals(other.clazz)) {
				return false;
			}
			return true;
		}
		
		@Override
		public int hashCode() {
			int hash = 3;
			// Combines both hashes with the usual 31-style multiplier scheme, here using 53. Equal
			// class and schema therefore give equal hashes, as equals requires.
			hash = 53 * hash + this.clazz.hashCode();
			hash = 53 * hash + this.schema.hashCode();
			return hash;
		}
	}
	
	/**
	 * Custom ByteArrayInputStream that exposes the internal buffer to be replaced,
	 * so it can be reused as a thread local
	 */
	protected static final class AvroDeserializerInputStream extends ByteArrayInputStream {
		private AvroDeserializerInputStream(byte[] bytes) {
			super(bytes);
		}

		/**
		 * Points the inherited buffer at a new message without allocating. Resetting pos and count
		 * makes the whole new array readable from the start.
		 */
		private void setArray(final byte[] newArray) {
			this.buf = newArray;
			this.pos = 0;
			this.count = newArray.length;
		}

		private int readID() {
			if (this.buf.length < 5) {
				throw new SerializationException("Not a valid Avro message; header is too short");
			}
			if (this.buf[0] != HEADER_MAGIC[0]) {
				throw new SerializationException("Not a valid Avro message; header is invalid");
			}
			// Each byte is masked after shifting because Java sign-extends bytes. For example,
			// (byte)0xFF as buf[4] would be -1 and would set every bit without the mask. Header
			// bytes 0x00,0x00,0x01,0x02 after the magic byte give 0x0102 = 258.
			final int id = (this.buf[1] << 24) & 0xff000000 | (this.buf[2] << 16) & 0x00ff0000 | (this.buf[3] << 8) & 0x0000ff00 | (this.buf[4] << 0) & 0x000000ff;
			// Leaves the stream positioned at the Avro payload, so later readers never see the
			// header.
			this.pos = 5;
			return id;
		}
	}
	
	/**
	 * ThreadLocal to provide a thread-local instance of AvroDeserializerInputStream
	 */
	private static class ThreadLocalAvroDeserializerInputStream extends ThreadLocal<AvroDeserializerInputStream> {
		@Override
		protected AvroDeserializerInputStream initialValue() {
			// Starts with a 1-byte placeholder; wrapByteArray replaces it before any read.
			return new AvroDeserializerInputStream(new byte[1]);
        }
	}
	private static ThreadLocalAvroDeserializerInputStream inStream = new ThreadLocalAvroDeserializerInputStream();
	
	/**
	 * ThreadLocal to provide a thread-local instance of BinaryDecoder
	 */
	private static class ThreadLocalAvroDeserializerBinaryDecoder extends ThreadLocal<BinaryDecoder> {
		private final DecoderFactory decoderFactory = DecoderFactory.get();
		@Override
		protected BinaryDecoder initialValue() {
			// Each thread's decoder is bound to that same thread's stream instance.
			return decoderFactory.binaryDecoder(inStream.get(), null);
        }
		@Override
		public BinaryDecoder get() {
			final BinaryDecoder currentDec = super.get();
			// Passing the current decoder as the reuse argument makes DecoderFactory reconfigure
			// it on the stream, which drops any bytes buffered from the previous message. This is
			// why get() must be called after wrapByteArray and readID.
			final BinaryDecoder nextDec = decoderFactory.binaryDecoder(inStream.get(), currentDec);
			if (nextDec != currentDec) {
				super.set(nextDec);
			}
			return nextDec;
		}
	}
	private static ThreadLocalAvroDeserializerBinaryDecoder binaryDecoder = new ThreadLocalAvroDeserializerBinaryDecoder();
	
	/**
	 * ThreadLocal to provide a thread-local instance of ClassAndSchema
	 */
	private static class ThreadLocalClassAndSchema extends ThreadLocal<ClassAndSchema> {
		@Override
		protected ClassAndSchema initialValue() {
			// Null fields are filled in just before each lookup.
			return new ClassAndSchema(null, null);
        }
	}
	private static ThreadLocalClassAndSchema classAndSchemaKey = new ThreadLocalClassAndSchema();
	
	AvroDeserializerInputStream wrapByteArray(byte[] data) {
		if (data == null) {
			return null;
		}
		// read the data into a thread-local AvroDeserializerInputStream
		AvroDeserializerInputStream is = AvroDeserializer.inStream.get();
		is.setArray(data);
		return is;
	}
	
	int getSchemaID(AvroDeserializerInputStream is) {
		return is.readID();
	}
	
	Schema getSchema(int id) {
		Schema schema = null;
		try {
			// A SerializationException carrying the ID replaces the IOException. A null result is
			// passed through, and deserialize(String, byte[]) rejects it.
			schema = cache.getSchema(id);
		} catch (IOException e) {
			throw new SerializationException("Could not retrieve schema ID " + id + ": " + e.getMessage());
		}
		return schema;
	}
	
	Object tryDeserializeBytes(Schema schema, AvroDeserializerInputStream is) {
		// try to handle schema that is just Schema.Type.BYTES and no LogicalType
		// TODO: handle schemas of Schema.Type.UNION that contain multiple possible types
		if (schema.getType().equals(Schema.Type.BYTES) && (schema.getLogicalType() == null)) {
			// Copies everything after the 5-byte header, because available() is count minus pos. A
			// null return means that this schema is not a plain BYTES schema.
			byte[] bytes = new byte[is.available()];
			try {
				is.read(bytes);
			} catch (IOException e) {
				throw new SerializationException("Could not read from input stream");
			}
			return bytes;
		}
		return null;
	}
	
	Object tryDeserializeSpecific(Class<SpecificRecord> specificClass, Schema schema, BinaryDecoder dec) throws ClassCastException, InstantiationException {
		// check if we have a specific type  
		DatumReader specificDatumReader = null;
		// Reusing the thread-local key avoids allocating on a cache hit. The entry is stored under
		// a new key so that later mutation cannot corrupt the map.
		ClassAndSchema key = AvroDeserializer.classAndSchemaKey.get();
		key.schema = schema;
		key.clazz = specificClass;
		specificDatumReader = specificDatumReaderCache.get(key);
		try {
			if (specificDatumReader == null) {
				// Instantiating the generated class supplies its compiled schema as the reader
				// schema, resolved against the writer schema. InstantiationException and
				// ClassCastException propagate to the caller, which picks a fallback.
				// IllegalAccessException yields null.
				final Schema specificSchema = specificClass.newInstance().getSchema();
				specificDatumReader = new SpecificDatumReader(schema, specificSchema);
				specificDatumReaderCache.put(new ClassAndSchema(specificClass, schema), (SpecificDatumReader) specificDatumReader);
			}
			try {
				return specificDatumReader.read(null, dec);
			} catch (IOException e) {
				throw new SerializationException("Could not deserialize Avro message: " + e.getMessage(), e);
			}
		} catch (IllegalAccessException e) {
			return null;
		}
	}
	
	Object tryDeserializeGeneric(Schema schema, BinaryDecoder dec) {
		// fall back to a generic type
		GenericDatumReader<Object> genericDatumReader = genericDatumReaderCache.get(schema);
		if (genericDatumReader == null) {
			genericDatumReader = new GenericDatumReader<Object>(schema);
			genericDatumReaderCache.put(schema, genericDatumReader);
		}
		try {
			return genericDatumReader.read(null, dec);
		} catch (IOException e) {
			throw new SerializationException("Could not deserialize Avro message: " + e.getMessage(), e);
		}
	}
	
	Object tryDeserializeReflection(Class<SpecificRecord> specificClass, Schema schema, BinaryDecoder dec) {
		// use a reflection-based reader
		DatumReader reflectDatumReader = null;
		ClassAndSchema key = AvroDeserializer.classAndSchemaKey.get();
		key.schema = schema;
		key.clazz = specificClass;
		// The stored key uses the class resolved by ReflectData, while the lookup key uses the
		// class passed in.
		final Class<IndexedRecord> reflectClass = ReflectData.get().getClass(schema);
		reflectDatumReader = reflectDatumReaderCache.get(key);
		if (reflectDatumReader == null) {
			final Schema reflectSchema = ReflectData.get().getSchema(reflectClass);
			reflectDatumReader = new ReflectDatumReader(schema, reflectSchema);
			reflectDatumReaderCache.put(new ClassAndSchema(reflectClass, schema), (ReflectDatumReader) reflectDatumReader);
		}
		try {
			return reflectDatumReader.read(null, dec);
		} catch (IOException e) {
			throw new SerializationException("Could not deserialize Avro message: " + e.getMessage(), e);
		}
	}
	
	Object deserialize(Schema schema, AvroDeserializerInputStream is) {
		// try to handle schema that is just Schema.Type.BYTES and no LogicalType
		// TODO: handle schemas of Schema.Type.UNION that contain multiple possible types
		Object object = tryDeserializeBytes(schema, is);
		if (object == null) {
			// Obtained only after tryDeserializeBytes has declined, so the decoder starts reading
			// at the payload offset.
			final BinaryDecoder dec = binaryDecoder.get();
			final Class<SpecificRecord> specificClass = SpecificData.get().getClass(schema);
			if (specificClass != null) {
				try {
					object = tryDeserializeSpecific(specificClass, schema, dec);
				} catch (ClassCastException e) {
					// A ClassCastException from the specific path falls back to reflection, and an
					// InstantiationException falls back to a generic reader.
					object = tryDeserializeReflection(specificClass, schema, dec);
				} catch (InstantiationException e) {
					// fall back to a generic type
					object = tryDeserializeGeneric(schema, dec);
				}
			} else {
				object = tryDeserializeGeneric(schema, dec);
			}
			if (object == null) {
				throw new SerializationException("Could not deserialize Avro message");
			}
			// STRING values are converted with toString() to a java.lang.String. When the schema
			// carries the uuid logical type, that text is then parsed into a UUID.
			if (schema.getType().equals(Schema.Type.STRING)) {
				object = object.toString();
				if (LogicalTypes.uuid().equals(schema.getLogicalType())) {
					object = UUID.fromString((String) object);
				}
			}
		}
		return object;
	}
	
	public Object deserialize(String subject, byte[] data) {
		if (data == null) {
			return null;
		}
		AvroDeserializerInputStream is = wrapByteArray(data);
		int id = getSchemaID(is); // below this line, we've removed the schema ID bytes
		// An ID of 0 is treated as "no payload": it is logged at debug level and null is returned
		// without any schema lookup.
		if (id == 0) {
			logger.debug("Avro message schema ID was 0; skipping");
			return null;
		}
		Object obj = null;
		try {
			Schema schema = getSchema(id);
			if (schema == null) {
				throw new SerializationException("Unknown schema ID " + id);
			}				
			obj = deserialize(schema, is);
		} catch (SerializationException e) {
			// Any SerializationException from the lookup or decode is rethrown with the schema ID
			// in front of its message.
			throw new SerializationException("Error deserializing schema ID " + id + ": " + e.getMessage());
		}
		return obj;
	}
}
