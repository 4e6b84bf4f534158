package com.tibco.messaging.kafka.samples;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * A simple Kafka consumer that receives messages containing Avro-encoded data.
 */
public class AvroConsumer {

	/**
	 * Volatile because the shutdown hook thread sets it while the main thread polls.
	 */
	private static volatile boolean shuttingDown;
	private static int numRecordsReceived;

	//Using a CountDownLatch to keep the shutdown hook waiting until the poll loop has exited and cleaned up.
	private static CountDownLatch shutdownLatch = new CountDownLatch(1);

	public static void main(String[] args) {
		Properties properties = new Properties();
		properties.setProperty("bootstrap.servers", "localhost:9092");
		properties.setProperty("key.deserializer", "com.tibco.messaging.kafka.avro.AvroDeserializer");
		properties.setProperty("value.deserializer", "com.tibco.messaging.kafka.avro.AvroDeserializer");
		properties.setProperty("ftl.realmservers", "http://localhost:13131/"); 
		// A random group ID starts a fresh group each run, so with default offset settings only
		// newly published messages arrive.
		properties.setProperty("group.id", Integer.toString(ThreadLocalRandom.current().nextInt()));

		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				shuttingDown = true;
				try {
					// Blocks JVM exit until the finally block below has closed the consumer.
					shutdownLatch.await();  //Latch is used to ensure that resources are released before termination. When the poll loop exits, the countDown() method of shutdownLatch will be called.
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}));

		KafkaConsumer<Object, GenericRecord> consumer = new KafkaConsumer<Object, GenericRecord>(properties);
		consumer.subscribe(Arrays.asList("AvroHelloWorld"));

		System.out.println("Subscribed to topic 'AvroHelloWorld', waiting for messages.");

		try {
			while(!shuttingDown) {
				// The 100 ms timeout bounds how long the loop takes to notice shutdown.
				ConsumerRecords<Object, GenericRecord> records = consumer.poll(100L);

				for(Iterator<ConsumerRecord<Object,GenericRecord>> iterator = records.iterator(); iterator.hasNext();) {
					ConsumerRecord<Object,GenericRecord> record = iterator.next();

					System.out.println("Received a message: "+record.value().toString());
					numRecordsReceived++;
				}
			}
		} finally {
			// In finally so the consumer is closed and the latch released even if polling throws.
			consumer.close();

			System.out.println("Exiting after receiving "+numRecordsReceived+" Avro messages. Goodbye!");

			shutdownLatch.countDown();  // Releases the waiting shutdown hook now that the poll loop has terminated (or failed) and resources are released
		}
	}
}
