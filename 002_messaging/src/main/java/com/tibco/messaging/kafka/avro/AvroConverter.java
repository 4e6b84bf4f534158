/*
 * Converts Kafka Connect values to and from Avro binary, acting as a Connect converter backed by a
 * schema registry. On the way out, a Connect schema is mapped to an Avro schema, the value is
 * rebuilt as Avro generic data, and the serializer writes it with a schema id for the topic. On
 * the way in, the deserializer reads the id, fetches the Avro schema, decodes the payload, and the
 * schema and record are mapped back to a Connect schema and Struct. Two synchronized LRU maps
 * cache the schema conversions in each direction. Field and record names are escaped into
 * Avro-legal form going out and, unless disabled, unescaped coming back. configure must run before
 * any conversion, because it sets up the serializer, the deserializer and the name decoder.
 */
package com.tibco.messaging.kafka.avro;

import com.tibco.messaging.schema.registry.SchemaRegistryCache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.storage.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroConverter implements Converter {
    private final Logger logger = LoggerFactory.getLogger(AvroConverter.class);
    /**
     * Avro record name used when a Connect struct schema has no name of its own; it is escaped by
     * toAvroName like any other name.
     */
    private static final String RECORD_NAME_DEFAULT = "ConnectDefault";

    private AvroSerializer serializer = new AvroSerializer();
    private AvroDeserializer deserializer = new AvroDeserializer();
    /**
     * Each cache is wrapped in a synchronized map, so every single get or put is atomic, but a
     * lookup followed by a put is not. Two threads can both convert the same schema, and the later
     * put replaces the earlier entry.
     */
    private final Map<Schema, org.apache.avro.Schema> avroSchemaCache = Collections.synchronizedMap(new LRUCacheMap<Schema, org.apache.avro.Schema>());
    private final Map<org.apache.avro.Schema, Schema> connectSchemaCache = Collections.synchronizedMap(new LRUCacheMap<org.apache.avro.Schema, Schema>());
    /**
     * Set only in configure and read by fromAvroName; if configure has not run, decoding a name
     * fails on this null.
     */
    private String fieldNameDecoder;

    /**
     * One SchemaRegistryCache is built from the FTL registry settings and handed to both the
     * serializer and the deserializer, so schemas fetched on either path are shared. The name
     * decoder is read last, from the same parsed config.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public void configure(Map<String, ?> configs, boolean isKey) {
        // Parse FTL configuration options
        AvroSerDeConfig config = new AvroSerDeConfig((Map) configs);

        // Create cache of Avro schemas, for both serializer and deserializer
        SchemaRegistryCache sharedCache = new SchemaRegistryCache(config.getSchemaRegistryURLs(),
                config.getFTLTrustType(),
                config.getFTLTrustFile(),
                config.getFTLTrustString(),
                config.getFTLUsername(),
                config.getFTLPassword());

        // Configure serializer and deserializer
        serializer.configure(configs, isKey, sharedCache);
        deserializer.configure(configs, isKey, sharedCache);

        // Miscellaneous configuration
        fieldNameDecoder = config.getFieldNameDecoder();
    }

    /**
     * Prints a Connect schema tree to standard output, indenting one tab per level and recursing
     * into struct fields and array element schemas.
     */
    private static void dumpConnectSchema(Schema schema, String tabs) {
        System.out.print(tabs + schema.type().toString());
        if (schema.type().equals(Schema.Type.ARRAY)) {
            System.out.print(" of " + schema.valueSchema().type().toString());
        }
        System.out.println(": " + schema.name());

        if (schema.type().equals(Schema.Type.STRUCT)) {
            for (Field f: schema.fields()) {
                dumpConnectSchema(f.schema(), tabs + "\t");
            }
        } else if (schema.type().equals(Schema.Type.ARRAY)) {
            dumpConnectSchema(schema.valueSchema(), tabs + "\t");
        }
    }

    /**
     * A null value yields null bytes before any schema work is done. With no Connect schema, the
     * Avro schema is taken from the value itself through the serializer.
     */
    @Override public byte[] fromConnectData(String topic, Schema schema, Object value) {
        if (value == null) {
            return null;
        }

        org.apache.avro.Schema avroSchema = null;
        if (schema != null) {
            avroSchema = fromConnectSchema(schema);
        } else {
            avroSchema = serializer.getSchemaFromObject(value);
        }

        // The id comes from the serializer for this topic and schema, and is passed to serialize
        // together with the converted value.
        int id = serializer.getSchemaID(topic, avroSchema);

        return serializer.serialize(avroSchema, id, toAvroValue(avroSchema, value));
    }

    /**
     * Rebuilds a Connect value as Avro generic data against the given Avro schema, recursing into
     * nested structs and lists. Byte arrays become ByteBuffer, and longs, ints, booleans, floats,
     * doubles, strings and null pass through unchanged. Any other non-Struct type throws
     * SerializationException.
     */
    private Object toAvroValue(org.apache.avro.Schema avroSchema, Object connectValue) {
        Object avroObject;
        // Takes the second branch of a union because fromConnectSchema always builds optional
        // types as null first, then the real type.
        if (avroSchema.getType().equals(org.apache.avro.Schema.Type.UNION)) {
            // an optional value: the union of null and its type
            avroSchema = avroSchema.getTypes().get(1);
        }
        if (connectValue instanceof Struct) {
            Struct stct = (Struct)connectValue;
            if (avroSchema.getType().equals(org.apache.avro.Schema.Type.RECORD)) {
                GenericRecord avroRec = new GenericData.Record(avroSchema);
                List<Field> connectFields = stct.schema().fields();
                for (int i = 0; i < connectFields.size(); i++) {
                    Field field = connectFields.get(i);
                    Object connectObj = stct.get(field);
                    if (connectObj != null) {
                        // Avro generic data holds bytes as ByteBuffer, so raw arrays are wrapped.
                        if (connectObj instanceof byte[]) {
                            connectObj = ByteBuffer.wrap((byte[])connectObj);
                        } else if (connectObj instanceof Struct) {
                            // A nested struct gets its Avro schema from its own Connect field
                            // schema, which the cache usually already holds from the parent
                            // conversion.
                            connectObj = toAvroValue(fromConnectSchema(field.schema()), connectObj);
                        } else if (connectObj instanceof List) {
                            @SuppressWarnings("unchecked")
                            List<Object> connectList = (List<Object>)connectObj;
                            ArrayList<Object> avroObjList = new ArrayList<Object>();
                            for (int li = 0; li < connectList.size(); li++) {
                                Object listObj = connectList.get(li);
                                // Each element is converted against the Avro form of the list's
                                // value schema, so a list of structs becomes a list of
                                // GenericRecords.
                                avroObjList.add(toAvroValue(fromConnectSchema(field.schema().valueSchema()), listObj));
                            }
                            connectObj = avroObjList;
                        }
                        // Null fields are skipped and left unset in the record. The name is
                        // escaped so it matches the field name fromConnectSchema put in the Avro
                        // schema.
                        avroRec.put(toAvroName(field.name()), connectObj);
                    }
                }
                avroObject = avroRec;
            } else if (avroSchema.getType().equals(org.apache.avro.Schema.Type.ARRAY)) {
                List<Field> connectFields = stct.schema().fields();
                ArrayList<Object> ary = new ArrayList<Object>();
                for (int i = 0; i < connectFields.size(); i++) {
                    Field field = connectFields.get(i);
                    Object aObj = toAvroValue(fromConnectSchema(field.schema()), stct.get(field));
                    ary.add(aObj);
                }
                avroObject = ary;
            } else {
                // A Struct paired with any Avro type other than record or array converts to null.
                avroObject = null;
            }
        } else if (connectValue == null || connectValue instanceof Long || connectValue instanceof Integer
                || connectValue instanceof Boolean || connectValue instanceof Float) {
            avroObject = connectValue;
        } else if (connectValue instanceof byte[]) {
            avroObject = ByteBuffer.wrap((byte[])connectValue);
        } else if (connectValue instanceof String) {
            avroObject = connectValue;
        } else if (connectValue instanceof Double) {
            avroObject = connectValue;
        } else {
            throw new SerializationException("Non-Struct Connect values not currently supported");
        }

        return avroObject;
    }

    /**
     * Turns Avro generic data back into Connect form: Utf8 becomes String, lists are converted
     * element by element using the schema's value schema, and records become Structs. Anything
     * else, such as boxed numbers, is returned as is.
     */
    private Object toConnectObject(Object avroObject, Schema connectSchema) {
        if (avroObject instanceof Utf8) {
            return avroObject.toString();
        } else if (avroObject instanceof List) {
            ArrayList<Object> connectObjectList = new ArrayList<Object>();
            @SuppressWarnings("unchecked")
            List<Object> avroObjectList = (List<Object>)avroObject;
            for (int j = 0; j < avroObjectList.size(); j++) {
                connectObjectList.add(toConnectObject(avroObjectList.get(j), connectSchema.valueSchema()));
            }
            return connectObjectList;
        } else if (avroObject instanceof GenericRecord) {
            GenericRecord rec = (GenericRecord)avroObject;
            Struct stct = new Struct(connectSchema);
            List<Field> connectFields = connectSchema.fields();
            for (int i = 0; i < connectFields.size(); i++) {
                Field field = connectFields.get(i);
                // Fields are read by position. This matches because toConnectSchema adds Connect
                // fields in the same order as the Avro record's fields. Null Avro fields are left
                // unset in the Struct.
                Object avroObj = rec.get(field.index());
                if (avroObj != null) {
                    Object connectObj = toConnectObject(avroObj, field.schema());
                    stct.put(field, connectObj);
                }
            }
            return stct;
        }

        return avroObject;
    }

    /**
     * Only records can be top-level values on the read path; a bare primitive payload throws here.
     */
    private Struct toConnectValue(Schema connectSchema, Object avroObject) {
        if (!(avroObject instanceof GenericRecord)) {
            throw new SerializationException("Non-record types not currently supported");
        }

        return (Struct)toConnectObject(avroObject, connectSchema);
    }

    /**
     * A null payload gives a SchemaAndValue whose schema and value are both null. Otherwise the
     * schema id is read from the wrapped stream first, and that same stream is then passed to
     * deserialize.
     */
    @Override public SchemaAndValue toConnectData(String topic, byte[] value) {
        Schema connectSchema = null;
        Object obj = null;

        if (value != null) {
            AvroDeserializer.AvroDeserializerInputStream is = deserializer.wrapByteArray(value);
            int id = deserializer.getSchemaID(is);
            // An id of 0 is treated as a message to skip, and returns SchemaAndValue.NULL instead
            // of throwing.
            if (id == 0) {
                logger.debug("Avro message schema ID was 0; skipping");
                return SchemaAndValue.NULL;
            }
            org.apache.avro.Schema avroSchema = deserializer.getSchema(id);
            if (avroSchema == null) {
                throw new SerializationException("Unknown schema ID " + id);
            }

            connectSchema = toConnectSchema(avroSchema);
            Object avroObject = deserializer.deserialize(avroSchema, is);

            obj = toConnectValue(connectSchema, avroObject);
        }

        return new SchemaAndValue(connectSchema, obj);
    }

    /**
     * Maps an Avro schema to a Connect schema, recursing through arrays and records. A two-member
     * union whose first member is null becomes an optional Connect schema of the second member.
     * Other unions, and fixed, enum and map types, throw SerializationException.
     */
    private Schema toConnectSchema(org.apache.avro.Schema avroSchema) {
        // LRU to look up converted Avro schema
        Schema connectSchema = connectSchemaCache.get(avroSchema);
        if (connectSchema != null) {
            return connectSchema;
        }

        // an optional value: the union of null and its type
        org.apache.avro.Schema unionSchema = avroSchema;
        // Only the null-first form is treated as optional; a union ordered type then null falls
        // through to the switch as UNION and throws.
        boolean optional = avroSchema.getType() == org.apache.avro.Schema.Type.UNION && avroSchema.getTypes().size() == 2
                && avroSchema.getTypes().get(0).getType() == org.apache.avro.Schema.Type.NULL;
        if (optional) {
            avroSchema = avroSchema.getTypes().get(1);
        }

        SchemaBuilder sb = null;
        switch (avroSchema.getType()) {
        case BOOLEAN:
            sb = SchemaBuilder.bool();
            break;
        case BYTES:
            sb = SchemaBuilder.bytes();
            break;
        case DOUBLE:
            sb = SchemaBuilder.float64();
            break;
        case FLOAT:
            sb = SchemaBuilder.float32();
            break;
        case INT:
            sb = SchemaBuilder.int32();
            break;
        case LONG:
            sb = SchemaBuilder.int64();
            break;
        case STRING:
            sb = SchemaBuilder.string();
            break;
        case ARRAY:
            sb = SchemaBuilder.array(toConnectSchema(avroSchema.getElementType()));
            break;
        case RECORD:
            sb = SchemaBuilder.struct();
            List<org.apache.avro.Schema.Field> fields = avroSchema.getFields();
            for (int i = 0; i < fields.size(); i++) {
                org.apache.avro.Schema.Field field = fields.get(i);
                // Field names are decoded with fromAvroName, so an escaped name such as a_2db
                // comes back as a-b unless decoding is set to none.
                sb.field(fromAvroName(field.name()), toConnectSchema(field.schema()));
            }
            break;

        // TODO: UNION, FIXED, ENUM MAP types
        default:
            throw new SerializationException("Unsupported Avro field type");
        }
        if (optional) {
            sb = sb.optional();
        }
        // Every schema built here, primitives included, is named with the decoded Avro name of the
        // unwrapped type.
        sb = sb.name(fromAvroName(avroSchema.getName()));
        // The cache entry is stored under the original schema, union included, not the unwrapped
        // one, so the next lookup with the same union hits.
        connectSchema = sb.build();

        // Add to cache
        connectSchemaCache.put(unionSchema, connectSchema);

        return connectSchema;
    }

    /**
     * Maps a Connect schema to an Avro schema, caching each result under the Connect schema.
     * Optional schemas are wrapped as a union of null and the type, in that order, which
     * toAvroValue and toConnectSchema both rely on.
     */
    private org.apache.avro.Schema fromConnectSchema(Schema connectSchema) {
        // LRU to look up converted Connect schema
        org.apache.avro.Schema avroSchema = avroSchemaCache.get(connectSchema);
        if (avroSchema != null) {
            return avroSchema;
        }

        switch (connectSchema.type()) {
        case BOOLEAN:
            avroSchema = org.apache.avro.SchemaBuilder.builder().booleanType();
            break;
        case BYTES:
            avroSchema = org.apache.avro.SchemaBuilder.builder().bytesType();
            break;
        case FLOAT32:
            avroSchema = org.apache.avro.SchemaBuilder.builder().floatType();
            break;
        case FLOAT64:
            avroSchema = org.apache.avro.SchemaBuilder.builder().doubleType();
            break;
        // INT8, INT16 and INT32 all become Avro int, and toConnectSchema maps int back to INT32,
        // so the narrower widths do not survive a round trip.
        case INT8:
        case INT16:
        case INT32:
            avroSchema = org.apache.avro.SchemaBuilder.builder().intType();
            break;
        case INT64:
            avroSchema = org.apache.avro.SchemaBuilder.builder().longType();
            break;
        case STRING:
            avroSchema = org.apache.avro.SchemaBuilder.builder().stringType();
            break;
        case ARRAY:
            avroSchema = org.apache.avro.SchemaBuilder.builder().array().items(fromConnectSchema(connectSchema.valueSchema()));
            break;
        case STRUCT:
            // An unnamed struct becomes a record named ConnectDefault.
            String recName = connectSchema.name();
            if (recName == null) {
                recName = RECORD_NAME_DEFAULT;
            }
            org.apache.avro.SchemaBuilder.FieldAssembler<org.apache.avro.Schema> fa = org.apache.avro.SchemaBuilder.builder().record(toAvroName(recName)).fields();
            List<Field> fields = connectSchema.fields();
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                // Each field is named with toAvroName and given no default value.
                fa.name(toAvroName(field.name())).type(fromConnectSchema(field.schema())).noDefault();
            }
            avroSchema = fa.endRecord();
            break;

        // TODO: UNION, FIXED, ENUM types
        case MAP:
            throw new SerializationException("Map type not supported yet");
        default:
            throw new SerializationException("Unsupported Avro field type");
        }
        // an optional value may be null: the union of null and its type
        if (connectSchema.isOptional()) {
            avroSchema = org.apache.avro.SchemaBuilder.unionOf().nullType().and().type(avroSchema).endUnion();
        }

        // Add to cache
        avroSchemaCache.put(connectSchema, avroSchema);

        return avroSchema;
    }

    /**
     * Lookup table from a byte value 0 to 255 to its escape text, an underscore and two lowercase
     * hex digits, used by toAvroName.
     */
    private static final String[] HEX = new String[] {
        "_00", "_01", "_02", "_03", "_04", "_05", "_06", "_07", "_08", "_09", "_0a", "_0b", "_0c", "_0d", "_0e", "_0f",
        "_10", "_11", "_12", "_13", "_14", "_15", "_16", "_17", "_18", "_19", "_1a", "_1b", "_1c", "_1d", "_1e", "_1f",
        "_20", "_21", "_22", "_23", "_24", "_25", "_26", "_27", "_28", "_29", "_2a", "_2b", "_2c", "_2d", "_2e", "_2f",
        "_30", "_31", "_32", "_33", "_34", "_35", "_36", "_37", "_38", "_39", "_3a", "_3b", "_3c", "_3d", "_3e", "_3f",
        "_40", "_41", "_42", "_43", "_44", "_45", "_46", "_47", "_48", "_49", "_4a", "_4b", "_4c", "_4d", "_4e", "_4f",
        "_50", "_51", "_52", "_53", "_54", "_55", "_56", "_57", "_58", "_59", "_5a", "_5b", "_5c", "_5d", "_5e", "_5f",
        "_60", "_61", "_62", "_63", "_64", "_65", "_66", "_67", "_68", "_69", "_6a", "_6b", "_6c", "_6d", "_6e", "_6f",
        "_70", "_71", "_72", "_73", "_74", "_75", "_76", "_77", "_78", "_79", "_7a", "_7b", "_7c", "_7d", "_7e", "_7f",
        "_80", "_81", "_82", "_83", "_84", "_85", "_86", "_87", "_88", "_89", "_8a", "_8b", "_8c", "_8d", "_8e", "_8f",
        "_90", "_91", "_92", "_93", "_94", "_95", "_96", "_97", "_98", "_99", "_9a", "_9b", "_9c", "_9d", "_9e", "_9f",
        "_a0", "_a1", "_a2", "_a3", "_a4", "_a5", "_a6", "_a7", "_a8", "_a9", "_aa", "_ab", "_ac", "_ad", "_ae", "_af",
        "_b0", "_b1", "_b2", "_b3", "_b4", "_b5", "_b6", "_b7", "_b8", "_b9", "_ba", "_bb", "_bc", "_bd", "_be", "_bf",
        "_c0", "_c1", "_c2", "_c3", "_c4", "_c5", "_c6", "_c7", "_c8", "_c9", "_ca", "_cb", "_cc", "_cd", "_ce", "_cf",
        "_d0", "_d1", "_d2", "_d3", "_d4", "_d5", "_d6", "_d7", "_d8", "_d9", "_da", "_db", "_dc", "_dd", "_de", "_df",
        "_e0", "_e1", "_e2", "_e3", "_e4", "_e5", "_e6", "_e7", "_e8", "_e9", "_ea", "_eb", "_ec", "_ed", "_ee", "_ef",
        "_f0", "_f1", "_f2", "_f3", "_f4", "_f5", "_f6", "_f7", "_f8", "_f9", "_fa", "_fb", "_fc", "_fd", "_fe", "_ff"
    };

    /**
     * Escapes a name so that only ASCII letters and digits remain literal. Every other character
     * becomes its UTF-8 bytes, each written as an underscore plus two hex digits. For example, a
     * hyphen (0x2D) becomes _2d and the letter e with acute accent (U+00E9) becomes _c3_a9. An
     * underscore itself becomes _5f, so fromAvroName can tell escapes apart from original text.
     */
    private static String toAvroName(String connectName) {
        StringBuffer sbuf = new StringBuffer();

        int b = 0;
        int len = connectName.length();
        for (int i = 0; i < len; i++) {
            int ch = connectName.charAt(i);

            if (('A' <= ch) && (ch <= 'Z')) {
                // A-Z
                sbuf.append((char)ch);
            } else if (('a' <= ch) && (ch <= 'z')) {
                // a-z
                sbuf.append((char)ch);
            } else if (('0' <= ch) && (ch <= '9')) {
                // 0-9
                sbuf.append((char)ch);
            } else if (ch <= 0x007F) {
                // Any remaining ASCII character, underscore included, is escaped as a single byte.
                sbuf.append(HEX[ch]);
            } else if (ch <= 0x07FF) {
                // Two-byte UTF-8: for U+00E9, the first byte is 0xC0 | (0xE9 >> 6) = 0xC3 and the
                // second is 0x80 | (0xE9 & 0x3F) = 0xA9.
                b = 0xC0 | ch >> 6;
                sbuf.append(HEX[b]);
                b = 0x80 | (ch & 0x3F);
                sbuf.append(HEX[b]);
            } else {
                // Three-byte UTF-8 for chars from 0x800 up. A char value is at most 0xFFFF, so ch
                // >> 12 is at most 0xF and every index stays within the 256-entry table.
                b = 0xE0 | ch >> 12;
                sbuf.append(HEX[b]);
                b = 0x80 | (ch >> 6) & 0x3F;
                sbuf.append(HEX[b]);
                b = 0x80 | (ch & 0x3F);
                sbuf.append(HEX[b]);
            }
        }

        return sbuf.toString();
    }

    /**
     * Undoes toAvroName unless the decoder setting is none, matched case-insensitively, in which
     * case the name is returned unchanged. Each _hh escape is turned back into a byte, literal
     * characters are taken as their own value, and the resulting bytes are decoded as UTF-8.
     */
    private String fromAvroName(String avroName) {
        if (fieldNameDecoder.equalsIgnoreCase("none")) {
            return avroName;
        }

        StringBuffer sbuf = new StringBuffer();

        int b;
        int l = avroName.length();
        // sumb accumulates the code point of a multi-byte sequence, and more counts the
        // continuation bytes still expected.
        int ch = -1;
        int sumb = 0;
        int more = -1;
        for (int i = 0; i < l; i++) {
            switch (ch = avroName.charAt(i)) {
            case '_':
                // An underscore is treated as an escape only when two hex digits follow it. At the
                // end of the name, or before non-hex text, it is kept as a literal underscore
                // (0x5F).
                if (i + 2 >= l || Character.digit(avroName.charAt(i + 1), 16) < 0 || Character.digit(avroName.charAt(i + 2), 16) < 0) { b = ch; break; } // a plain '_'
                i++;
                ch = avroName.charAt(i);
                // Converts one hex digit to its value; for example, d gives 10 + 'd' - 'a' = 13,
                // and the mask keeps the result within 0 to 15.
                int hb = (Character.isDigit((char)ch) ? ch - '0' : 10 + Character.toLowerCase((char)ch) - 'a') & 0xf;
                i++;
                ch = avroName.charAt(i);
                int lb = (Character.isDigit((char)ch) ? ch - '0' : 10 + Character.toLowerCase((char)ch) - 'a') & 0xf;
                b = hb << 4 | lb;
                break; // fall out to continue to UTF8 logic

             default:
                b = ch;
                break;
            }

            // Continuation byte: shifts six new bits into sumb and emits the char once the last
            // expected byte arrives. For _c3_a9, sumb becomes (0x03 << 6) | 0x29 = 0xE9, which is
            // é.
            if ((b & 0xC0) == 0x80) {  // Decode 0x80..0xBF
                sumb = (sumb << 6) | (b & 0x3F);
                if (--more == 0) {
                    sbuf.append((char) sumb);
                }
            } else if ((b & 0x80) == 0x00) { // Decode 0x00..0x7F
                sbuf.append((char) b);
            } else if ((b & 0xE0) == 0xC0) { // Decode 0xC0..0xDF
                // Lead byte of a two-byte sequence: keeps its low five bits and expects one
                // continuation byte.
                sumb = b & 0x1F;
                more = 1;
            } else if ((b & 0xF0) == 0xE0) { // Decode 0xE0..0xEF
                sumb = b & 0x0F;
                more = 2;
            } else if ((b & 0xF8) == 0xF0) { // Decode 0xF0..0xF7
                sumb = b & 0x07;
                more = 3;
            } else if ((b & 0xFC) == 0xF8) { // Decode 0xF8..0xFB
                sumb = b & 0x03;
                more = 4;
            } else { // Decode 0xFC..0xFF
                // The four-, five- and six-byte lead forms are also parsed, though toAvroName
                // never emits them. The result is cast to char, so only the low 16 bits of sumb
                // are appended.
                sumb = b & 0x01;
                more = 5;
            }
        }

        return sbuf.toString();
    }
}
