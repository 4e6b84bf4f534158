/*
 * Tests AvroSerializer, AvroDeserializer and AvroConverter end to end against one
 * SchemaRegistryStandIn, which is started before the tests of the class and shared by all of them.
 * Each serde is built through config(), which sets the list of registry URLs and the
 * schema.registration.strategy. Bytes from a serializer are read back by a separate deserializer
 * configured with strategy "auto". The tests check the header in front of the payload (a zero
 * byte, then a four-byte id), the auto, none and latest strategies, failover along a
 * comma-separated URL list, the "%cache%" URL with a cache handed from serializer to deserializer,
 * a 409 refusal, bad headers and Connect structs.
 */
package com.tibco.messaging.kafka.avro;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.connect.data.Struct;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tibco.messaging.schema.standin.SchemaRegistryStandIn;

/** The serdes and the Connect converter through the registry stand-in. */
public class SerDeTest {
    static SchemaRegistryStandIn registry;
    static String url;

    @BeforeClass
    public static void startRegistry() throws Exception {
        // Port 0 lets the registry take any free port; start() returns the port it listens on, and
        // that value goes into the URL every helper below uses.
        registry = new SchemaRegistryStandIn(0);
        url = "http://localhost:" + registry.start() + "/schema/v1";
    }

    @AfterClass
    public static void stopRegistry() {
        registry.stop();
    }

    static Map<String, Object> config(String registryUrls, String strategy) {
        Map<String, Object> c = new HashMap<String, Object>();
        c.put("schema.registry.url", registryUrls);
        c.put("schema.registration.strategy", strategy);
        return c;
    }

    /**
     * The false is Kafka's isKey argument, so each serde here is set up for record values, not
     * keys.
     */
    static AvroSerializer serializer(String strategy) {
        AvroSerializer s = new AvroSerializer();
        s.configure(config(url, strategy), false);
        return s;
    }

    /**
     * A new deserializer is made on every call, and s.cache is not passed to it as it is in the
     * "%cache%" test, so reading back depends on the id that s wrote into the bytes.
     */
    static Object roundTrip(AvroSerializer s, String topic, Object value) {
        AvroDeserializer d = new AvroDeserializer();
        d.configure(config(url, "auto"), false);
        return d.deserialize(topic, s.serialize(topic, value));
    }

    @Test
    public void autoRegistersAndRoundTrips() {
        Schema schema = SchemaBuilder.record("Greeting").fields()
                .requiredString("My_String").requiredLong("My_Long").endRecord();
        GenericRecord rec = new GenericData.Record(schema);
        rec.put("My_String", "Hello world!");
        rec.put("My_Long", 7L);
        AvroSerializer s = serializer("auto");
        byte[] bytes = s.serialize("greetings", rec);
        // ByteBuffer reads big-endian by default, so the id is the four bytes after the leading
        // zero, starting at offset 1 and ending at offset 4.
        assertEquals(0, bytes[0]);
        assertTrue(ByteBuffer.wrap(bytes, 1, 4).getInt() > 0);

        GenericRecord back = (GenericRecord) roundTrip(s, "greetings", rec);
        assertEquals("Hello world!", back.get("My_String").toString());
        assertEquals(7L, back.get("My_Long"));
        // Plain values round trip too: Integer, LocalDate and BigDecimal come back equal; byte[]
        // needs assertArrayEquals because arrays compare by identity under equals.
        assertEquals(42, roundTrip(s, "numbers", 42));
        assertEquals(LocalDate.of(2021, 1, 27), roundTrip(s, "dates", LocalDate.of(2021, 1, 27)));
        assertEquals(new BigDecimal("12.34"), roundTrip(s, "amounts", new BigDecimal("12.34")));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) roundTrip(s, "raw", new byte[] {1, 2}));
    }

    @Test
    public void noneAndLatestUseRegisteredSchemas() {
        // Under "none" nothing is registered, so a subject with no schema fails with a message
        // starting "No matching schema found"; under "latest" a subject with no version fails as
        // well.
        try {
            serializer("none").serialize("unregistered", "text");
            fail("serialized with a schema that is not registered");
        } catch (SerializationException e) {
            assertTrue(e.getMessage().startsWith("No matching schema found"));
        }
        try {
            serializer("latest").serialize("unregistered", "text");
            fail("serialized with no latest schema");
        } catch (SerializationException expected) {
        }
        // Once "auto" has registered the string schema under "registered", "none" and "latest"
        // must write byte-identical output, which means they find the same schema id.
        byte[] auto = serializer("auto").serialize("registered", "text");
        assertArrayEquals(auto, serializer("none").serialize("registered", "text"));
        assertArrayEquals(auto, serializer("latest").serialize("registered", "text"));
        assertEquals("text", roundTrip(serializer("none"), "registered", "text"));
        // configure is called inside the try as well, so the SerializationException for the
        // unknown strategy passes whether configure or serialize throws it.
        try {
            serializer("sometimes").serialize("registered", "text");
            fail("unknown strategy accepted");
        } catch (SerializationException e) {
            assertTrue(e.getMessage().startsWith("Unknown schema.registration.strategy"));
        }
    }

    @Test
    public void registriesTriedInOrderAndCacheAlone() {
        AvroSerializer s = new AvroSerializer();
        // Nothing is expected to answer on localhost port 1, so the serializer must move on to the
        // second URL for the round trip of 5L to succeed.
        s.configure(config("http://localhost:1/schema/v1," + url, "auto"), false);
        assertEquals(5L, roundTrip(s, "failover", 5L));

        // With "%cache%" the serializer has no registry to use; the deserializer reads the same id
        // only because it receives local.cache, while one built without it returns null for an
        // unknown id such as 99 instead of throwing.
        AvroSerializer local = new AvroSerializer();
        local.configure(config("%cache%", "auto"), false);
        AvroDeserializer d = new AvroDeserializer();
        d.configure(config("%cache%", "auto"), false, local.cache);
        assertEquals("offline", d.deserialize("t", local.serialize("t", "offline")));
        AvroDeserializer other = new AvroDeserializer();
        other.configure(config("%cache%", "auto"), false);
        assertNull(other.getSchema(99));
    }

    @Test
    public void refusalEndsTheRequest() throws Exception {
        // Both registries start on free ports, and the serializer lists a before b.
        SchemaRegistryStandIn first = new SchemaRegistryStandIn(0);
        SchemaRegistryStandIn second = new SchemaRegistryStandIn(0);
        String a = "http://localhost:" + first.start() + "/schema/v1";
        String b = "http://localhost:" + second.start() + "/schema/v1";
        try {
            AvroSerializer s = new AvroSerializer();
            s.configure(config(a + "," + b, "auto"), false);
            GenericRecord v1 = new GenericData.Record(SchemaBuilder.record("R").fields().requiredString("a").endRecord());
            v1.put("a", "x");
            // v1 must be registered first so that "evolving" has a version for v2 to be checked
            // against.
            s.serialize("evolving", v1);
            // a new field without a default can't read what v1 wrote
            GenericRecord v2 = new GenericData.Record(SchemaBuilder.record("R").fields()
                    .requiredString("a").requiredLong("b").endRecord());
            v2.put("a", "x");
            v2.put("b", 1L);
            try {
                s.serialize("evolving", v2);
                fail("an incompatible schema registered");
            } catch (SerializationException e) {
                // The message must carry both the 409 status and the registry's reason; passing it
                // as the assertion text shows what came back if it does not.
                assertTrue(e.getMessage(), e.getMessage().contains("409: Schema being registered is incompatible"));
            }
            // This deserializer asks only b; finding no schema with id 1 there shows that, after a
            // answered 409, the serializer wrote nothing to b.
            AvroDeserializer d = new AvroDeserializer();
            d.configure(config(b, "auto"), false);
            assertNull(d.getSchema(1));
        } finally {
            first.stop();
            second.stop();
        }
    }

    @Test
    public void deserializerRejectsBadHeaders() {
        AvroDeserializer d = new AvroDeserializer();
        d.configure(config(url, "auto"), false);
        // The first array begins with 1 instead of 0; the second has only three bytes, fewer than
        // the five of a header. Both must raise SerializationException.
        for (byte[] bad : Arrays.asList(new byte[] {1, 0, 0, 0, 1, 0}, new byte[] {0, 0, 1})) {
            try {
                d.deserialize("t", bad);
                fail("accepted " + Arrays.toString(bad));
            } catch (SerializationException expected) {
            }
        }
        // These six bytes start with 0 and carry id 0 followed by one byte, and the expected
        // result is null, not an exception.
        assertNull(d.deserialize("t", new byte[] {0, 0, 0, 0, 0, 1}));
    }

    @Test
    public void converterRoundTripsStructs() {
        // The converter takes the same two settings as the serializer; fromConnectData returns
        // bytes and toConnectData returns a SchemaAndValue whose value is a Struct.
        AvroConverter c = new AvroConverter();
        c.configure(config(url, "auto"), false);
        org.apache.kafka.connect.data.Schema schema = org.apache.kafka.connect.data.SchemaBuilder.struct().name("Rec")
                .field("a_b", org.apache.kafka.connect.data.Schema.STRING_SCHEMA)
                .field("n", org.apache.kafka.connect.data.Schema.INT64_SCHEMA).build();
        Struct struct = new Struct(schema).put("a_b", "x").put("n", 3L);
        Struct back = (Struct) c.toConnectData("ct", c.fromConnectData("ct", schema, struct)).value();
        // The Connect schema name "Rec" and the field name "a_b", with its underscore, must both
        // survive the trip.
        assertEquals("Rec", back.schema().name());
        assertEquals("x", back.get("a_b"));
        assertEquals(3L, back.get("n"));

        // an optional field left null, arrays of ints and of optional booleans
        schema = org.apache.kafka.connect.data.SchemaBuilder.struct().name("Opt")
                .field("note", org.apache.kafka.connect.data.Schema.OPTIONAL_STRING_SCHEMA)
                .field("ints", org.apache.kafka.connect.data.SchemaBuilder.array(org.apache.kafka.connect.data.Schema.INT32_SCHEMA).build())
                .field("flags", org.apache.kafka.connect.data.SchemaBuilder.array(org.apache.kafka.connect.data.Schema.OPTIONAL_BOOLEAN_SCHEMA).build())
                .build();
        // "note" is never put, which Struct accepts because its schema is optional; the null
        // inside "flags" is allowed by OPTIONAL_BOOLEAN_SCHEMA.
        struct = new Struct(schema).put("ints", Arrays.asList(1, 2)).put("flags", Arrays.asList(true, null));
        back = (Struct) c.toConnectData("opt", c.fromConnectData("opt", schema, struct)).value();
        assertNull(back.get("note"));
        assertEquals(Arrays.asList(1, 2), back.get("ints"));
        assertEquals(Arrays.asList(true, null), back.get("flags"));

        // a record whose field names the converter did not write itself
        Schema avro = SchemaBuilder.record("AvroHelloWorldRecord").fields()
                .requiredString("My_String").requiredLong("My_Long").endRecord();
        GenericRecord rec = new GenericData.Record(avro);
        rec.put("My_String", "Hello world!");
        rec.put("My_Long", 1L);
        // These bytes come from AvroSerializer rather than from the converter, and the converter
        // must still map My_String and My_Long onto Struct fields, giving My_Long as the Long 1L.
        Struct read = (Struct) c.toConnectData("hello", serializer("auto").serialize("hello", rec)).value();
        assertEquals("Hello world!", read.get("My_String"));
        assertEquals(1L, read.get("My_Long"));
    }
}
