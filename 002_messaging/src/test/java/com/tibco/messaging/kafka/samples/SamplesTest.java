/*
 * Runs the sample programs as separate JVMs against a Kafka broker at localhost:9092 and a
 * SchemaRegistryStandIn on port 13131, and judges them only by the lines they print. Sample starts
 * one program with the test's class path, writes its stdout and stderr to a temporary file, and
 * polls that file for a line with a given start. stop() ends a program and returns its exit code.
 * The tests cover a producer, consumer and TibConsumer exchanging messages, a consumer that ends
 * on a record it cannot read, and TibConsumer exiting with code 1 on bad options.
 */
package com.tibco.messaging.kafka.samples;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tibco.messaging.schema.standin.SchemaRegistryStandIn;

/**
 * The samples as started by hand, against the broker on localhost:9092 (scripts/kafka.sh) and the registry
 * stand-in on port 13131, which the samples name.
 */
public class SamplesTest {
    static SchemaRegistryStandIn registry;

    @BeforeClass
    public static void startRegistry() throws Exception {
        registry = new SchemaRegistryStandIn(13131);
        registry.start();
    }

    @AfterClass
    public static void stopRegistry() {
        registry.stop();
    }

    /** A sample in its own JVM, its output in a file. */
    static class Sample {
        final Process process;
        /**
         * The file is created when the field is initialised, before the constructor body runs;
         * deleteOnExit removes it only when the test JVM exits.
         */
        final File output = File.createTempFile("sample", ".log");

        Sample(String main, String... args) throws Exception {
            // The java binary is taken from java.home so the child runs on the same runtime; under
            // Maven Surefire the class path comes from surefire.test.class.path, otherwise from
            // java.class.path.
            List<String> cmd = new ArrayList<String>(Arrays.asList(
                    System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    "com.tibco.messaging.kafka.samples." + main));
            cmd.addAll(Arrays.asList(args));
            output.deleteOnExit();
            // Merging stderr into stdout lets find() see error messages too, and writing to a file
            // means the child never blocks on an unread pipe.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
        }

        /**
         * Every 200 ms the whole file is read again, until the deadline; with 60 seconds that is
         * up to about 300 reads before giving up with false.
         */
        boolean waitFor(String start, long seconds) throws Exception {
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                if (find(start) != null) {
                    return true;
                }
                Thread.sleep(200);
            }
            return false;
        }

        /**
         * Only the start of a line is compared, so the counts and times printed after it may vary;
         * returns null when no line matches.
         */
        String find(String start) throws java.io.IOException {
            for (String l : Files.readAllLines(output.toPath())) {
                if (l.startsWith(start)) {
                    return l;
                }
            }
            return null;
        }

        /** Ends it as Ctrl-C would, and waits. */
        int stop() throws InterruptedException {
            process.destroy();
            // If the process is still running after 30 seconds, exitValue() throws
            // IllegalThreadStateException instead of returning a code.
            process.waitFor(30, TimeUnit.SECONDS);
            return process.exitValue();
        }
    }

    @Test
    public void producerConsumerAndTibConsumer() throws Exception {
        // The consumer must be subscribed before anything is sent, since it reads from the latest
        // offset and would miss earlier messages.
        Sample consumer = new Sample("AvroConsumer");
        assertTrue(consumer.waitFor("Subscribed to topic 'AvroHelloWorld'", 60));
        // The count 3 here is matched by the "Consumed 3 messages in " line checked below; both
        // passwords use the pass: form that TibAux.readPassword accepts.
        Sample tib = new Sample("TibConsumer", "-bs", "localhost:9092", "-sr", "http://localhost:13131",
                "-t", "AvroHelloWorld", "-c", "3", "-u", "alice", "-p", "pass:secret", "-tf", "trust.p12", "-tfp", "pass:changeit");
        Thread.sleep(3000);
        Sample producer = new Sample("AvroProducer");
        try {
            assertTrue(producer.waitFor("Sent a message: {\"My_String\": \"Hello world!\", \"My_Long\": 0}", 60));
            assertTrue(consumer.waitFor("Received a message: {\"My_String\": \"Hello world!\"", 60));
            // TibConsumer has to end by itself, with exit code 0, within 60 seconds; the producer
            // and consumer only end when stop() is called in the finally block.
            assertTrue(tib.process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, tib.process.exitValue());
            assertNotNull(tib.find("Consumed 3 messages in "));
        } finally {
            producer.stop();
            consumer.stop();
        }
        // These lines are printed while the programs shut down, so they are checked only after
        // both have been stopped.
        assertNotNull(producer.find("Exiting after sending "));
        assertNotNull(consumer.find("Exiting after receiving "));
    }

    @Test
    public void consumerStopsOnARecordItCannotRead() throws Exception {
        Sample consumer = new Sample("AvroConsumer");
        assertTrue(consumer.waitFor("Subscribed to topic 'AvroHelloWorld'", 60));
        Properties p = new Properties();
        p.setProperty("bootstrap.servers", "localhost:9092");
        // sent until the consumer, which reads from the latest offset once it has its partitions, gets one
        try (KafkaProducer<byte[], byte[]> raw = new KafkaProducer<byte[], byte[]>(p, new ByteArraySerializer(), new ByteArraySerializer())) {
            // Up to 60 records are sent one second apart, and the loop stops early once the
            // consumer has exited; get() waits for the broker to acknowledge each send.
            for (int i = 0; i < 60 && consumer.process.isAlive(); i++) {
                raw.send(new ProducerRecord<byte[], byte[]>("AvroHelloWorld", "not avro".getBytes("UTF-8"))).get();
                Thread.sleep(1000);
            }
        } finally {
            consumer.process.destroyForcibly();
        }
        // it closed the consumer and ended, instead of waiting for ever
        assertNotNull(consumer.find("Exiting after receiving 0"));
    }

    @Test
    public void tibConsumerRefusesBadOptions() throws Exception {
        // Each bad command line must end with exit code 1: required options missing, an unknown
        // option, and a password "secret" that has none of the stdin, env:, file: or pass: forms,
        // which makes readPassword print "Password must be given as".
        Sample missing = new Sample("TibConsumer", "-t", "AvroHelloWorld");
        assertTrue(missing.process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, missing.process.exitValue());
        Sample unknown = new Sample("TibConsumer", "--colour");
        assertTrue(unknown.process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, unknown.process.exitValue());
        assertNotNull(unknown.find("Unknown option '--colour'"));
        Sample password = new Sample("TibConsumer", "-p", "secret");
        assertTrue(password.process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, password.process.exitValue());
        assertNotNull(password.find("Password must be given as"));
    }
}
