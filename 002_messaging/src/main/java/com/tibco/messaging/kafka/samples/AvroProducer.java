package com.tibco.messaging.kafka.samples;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * A simple Kafka producer that sends messages containing Avro-encoded data.
 */
public class AvroProducer {

	/**
	 * Volatile because the shutdown hook thread sets it while the main thread sends.
	 */
	private static volatile boolean shuttingDown;
	private static int numRecordsSent;

	//Using a CountDownLatch to keep the shutdown hook waiting until the send loop has exited and cleaned up.
	private static CountDownLatch shutdownLatch = new CountDownLatch(1);

	public static void main(String[] args) {
		Properties properties = new Properties();
		properties.setProperty("bootstrap.servers", "localhost:9092");
		properties.setProperty("key.serializer", "com.tibco.messaging.kafka.avro.AvroSerializer");
		properties.setProperty("value.serializer", "com.tibco.messaging.kafka.avro.AvroSerializer");
		properties.setProperty("ftl.realmservers", "http://localhost:13131/"); 

		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				shuttingDown = true;
				try {
					shutdownLatch.await();  //Latch is used to ensure that resources are released before termination
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}));

		//
		// Define the Kafka producer
		//

		KafkaProducer<Object, GenericRecord> producer = new KafkaProducer<Object, GenericRecord>(properties);

		//
		// Define Avro schema
		//

		Schema schema = SchemaBuilder.builder()
				.record("AvroHelloWorldRecord")
				.fields()
				.requiredString("My_String")
				.requiredLong("My_Long")
				.endRecord();

		//
		// Create record with Avro schema type. Populated members must match the schema.
		//

		GenericRecord avroRec = new GenericData.Record(schema);

		// The record is reused; My_Long is filled in per send inside the loop.
		avroRec.put("My_String", "Hello world!");

		//
		// Send until we're stopped
		//

		System.out.println("Publishing to topic 'AvroHelloWorld'.");

		while (!shuttingDown) {
			try {
				// The cast matters because the schema field is a long.
				avroRec.put("My_Long", (long) numRecordsSent);

				// get() waits for the send to complete, so reusing the record next iteration
				// cannot change a message in flight; a failed send is printed and the loop
				// continues.
				producer.send(new ProducerRecord<Object, GenericRecord>("AvroHelloWorld", avroRec)).get();
				System.out.println("Sent a message: "+avroRec.toString());
				numRecordsSent++;

				// An interrupt here is printed, and the loop then re-checks the shutdown flag.
				Thread.sleep(1000L);
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		}

		// Closing flushes and releases the producer before the hook is allowed to finish.
		producer.close();

		System.out.println("Exiting after sending "+numRecordsSent+" Avro messages. Goodbye!");
		shutdownLatch.countDown();  // Releases the waiting shutdown hook now that the send loop has terminated and resources are released
	}
}
