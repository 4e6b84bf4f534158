/*
 * Consumes Avro records from one Kafka topic, decoding them through a schema registry, printing
 * each value unless quiet, and reporting a message count and rate when it stops. The constructor
 * parses and validates the arguments, then main calls work, which builds the consumer from
 * getProperties, subscribes, registers this object as a JVM shutdown hook and polls until
 * shuttingDown is set. handleShutdown sets that flag and prints the summary, reached either from
 * the poll loop once the count is met or from run when the JVM shuts down. A RuntimeException that
 * reaches main, including those thrown for help and bad options, ends the process with exit status
 * 1.
 */
package com.tibco.messaging.kafka.samples;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * Extends Thread only so the instance can be handed to addShutdownHook; run prints the summary,
 * while consumption happens in work on the main thread.
 */
public class TibConsumer extends Thread {

	private static final String BOOTSTRAP_SERVER_USAGE =
		"    -bs, --bootstrap-server <String: broker to connect to>\n" +
		"        REQUIRED\n" +
		"        Address of Kafka broker to connect to.\n" +
		"        Example: localhost:9092\n";

	private static final String SCHEMA_REGISTRY_USAGE =
		"    -sr, --schema-registry <String: List of URLs>\n" +
		"        REQUIRED\n" +
		"        Comma-separated list of URLs to connect to to access the schema\n" +
		"        repository. URLs in the list are tried in order until a successful\n" +
		"        connection is made.\n" +
		"        Example: https://server-one:8081,https://server-two:8081\n";

	private static final String TOPIC_USAGE =
		"    -t, --topic <String: Kafka topic name>\n" +
		"        REQUIRED\n" +
		"        Kafka topic to consume messages from.\n" +
		"        Example: avro-messages\n";

	private static final String COUNT_USAGE =
		"    -c, --count <Integer: number of messages>\n" +
		"        Number of messages to consume before exiting. If not set, messages\n" +
		"        will be consumed indefinitely until TibConsumer is stopped.\n" +
		"        Example: 10\n";

	private static final String USERNAME_USAGE =
		"    -u, --username <String: user name>\n" +
		"        User name to use to authenticate with the schema repository.\n";

	private static final String PASSWORD_USAGE =
		"    -p, --password <String: location of password>\n" +
		"        Password to use to authenticate with the schema repository.\n" +
		"        Supply one of the following forms:\n" +
		"        stdin | env:<environment_variable_name> | \n" +
		"        file:<password_file_path> | pass:<password>\n" +
		"        Using 'pass' to specify a password directly on the command-line is\n" +
		"        supported for convenience but should not be considered secure.\n";

	private static final String TRUST_FILE_USAGE =
		"    -tf, --trust-file <String: path to trusted certificates file>\n" +
		"        REQUIRED if using a secure (https) schema repository and\n" +
		"        --trust-everyone is not specified.\n" +
		"        The certificates to trust can either be in PEM format or in a Java\n" +
		"        KeyStore file.\n" +
		"        Example: /opt/ftl-server/ftl-trust.pem\n";

	private static final String TRUST_FILE_PASSWORD_USAGE =
		"    -tfp, --trust-file-password <String: location of password>\n" +
		"        REQUIRED if the --trust-file option specifies a Java KeyStore file\n" +
		"        that is password-protected. Specifies the password for the KeyStore.\n" +
		"        Supply one of the following forms:\n" +
		"        stdin | env:<environment_variable_name> | \n" +
		"        file:<password_file_path> | pass:<password>\n" +
		"        Using 'pass' to specify a password directly on the command-line is\n" +
		"        supported for convenience but should not be considered secure.\n";

	private static final String TRUST_EVERYONE_USAGE =
		"    -te, --trust-everyone <Boolean flag>\n" +
		"        REQUIRED if using a secure (https) schema repository and --trust-file\n" +
		"        is not specified.\n" +
		"        Trust any TLS certificate encountered. This is NOT secure and may\n" +
		"        expose user credentials to unauthorized parties; it is supported as a\n" +
		"        convenience for testing purposes.\n";

	private static final String QUIET_USAGE =
		"    -q, --quiet\n" +
		"        Do not print the contents of each message consumed. Recommended when\n" +
		"        using TibConsumer to conduct simple performance or load tests.\n";

	private static final String HELP_USAGE =
		"    -h, --help\n" +
		"        Print this usage text and exit.\n";

	/**
	 * The per-option pieces are also reused alone by validateOptions, so that an error shows only
	 * the options it concerns.
	 */
	private static final String USAGE_STRING =
		"TibConsumer [options]\n"
		+ BOOTSTRAP_SERVER_USAGE
		+ SCHEMA_REGISTRY_USAGE
		+ TOPIC_USAGE
		+ COUNT_USAGE
		+ USERNAME_USAGE
		+ PASSWORD_USAGE
		+ TRUST_FILE_USAGE
		+ TRUST_FILE_PASSWORD_USAGE
		+ TRUST_EVERYONE_USAGE
		+ QUIET_USAGE
		+ HELP_USAGE;

	private final String bootstrapServer;
	private final String schemaRegistry;
	private final String topic;
	/**
	 * -1 means no limit; any other value must be at least 1 or validateOptions rejects it.
	 */
	private final int    count;
	private final String username;
	private final String password;
	private final String trustFile;
	private final String trustFilePassword;
	private final boolean trustEveryone;
	private final boolean quiet;
	private final boolean isSecure;
	/**
	 * Grows by whole poll batches, so it can end above count.
	 */
	private int numMessagesReceived = 0;
	/**
	 * Reset at the first non-empty poll, so idle time before the first message is left out of the
	 * rate.
	 */
	private Instant startTime;
	private KafkaConsumer<Object, GenericRecord> consumer;
	/**
	 * Volatile because the shutdown hook thread writes it while the main thread's poll loop reads
	 * it.
	 */
	private volatile boolean shuttingDown;
	private Instant endTime;

	/**
	 * Walks the arguments left to right; a repeated option overrides the earlier one, and each
	 * option that takes a value advances i past that value.
	 */
	public TibConsumer(String[] args) {
		String bootstrapServer = null;
		String schemaRegistry  = null;
		String topic           = null;
		int    count           = -1;
		String username        = null;
		String password        = null;
		String trustFile       = null;
		String trustFilePassword = null;
		boolean trustEveryone    = false;
		boolean quiet            = false;
		int i = 0;
		int n = 0;
		int argc = args.length;
		String s = null;
		// Each aux lookup below is tried at position i, and a non-null string is treated as a
		// match.
		TibAux aux = new TibAux(args, TibConsumer.USAGE_STRING);

		for (i = 0; i < argc; i++) {
			s = aux.getString(i, "--bootstrap-server", "-bs");
			if (s != null) {
				bootstrapServer = s;
				i++;
				continue;
			}
			s = aux.getString(i, "--schema-registry", "-sr");
			if (s != null) {
				schemaRegistry = s;
				i++;
				continue;
			}
			s = aux.getString(i, "--topic", "-t");
			if (s != null) {
				topic = s;
				i++;
				continue;
			}
			// Any result above -1 counts as a match, so "--count 0" is accepted here and only
			// rejected later by validateOptions.
			n = aux.getInt(i, "--count", "-c");
			if (n > -1) {
				count = n;
				i++;
				continue;
			}
			s = aux.getString(i, "--username", "-u");
			if (s != null) {
				username = s;
				i++;
				continue;
			}
			s = aux.getString(i, "--password", "-p");
			if (s != null) {
				password = s;
				i++;
				continue;
			}
			s = aux.getString(i, "--trust-file", "-tf");
			if (s != null) {
				trustFile = s;
				i++;
				continue;
			}
			s = aux.getString(i, "--trust-file-password", "-tfp");
			if (s != null) {
				trustFilePassword = s;
				i++;
				continue;
			}
			// Flags carry no value, so i is not advanced past a following argument.
			if (aux.getFlag(i, "--trust-everyone", "-te")) {
				trustEveryone = true;
				continue;
			}
			if (aux.getFlag(i, "--quiet", "-q")) {
				quiet = true;
				continue;
			}
			// Help is signalled by an exception, so main exits with status 1 even here.
			if (aux.getFlag(i, "--help", "-h")) {
				System.out.println(TibConsumer.USAGE_STRING);
				throw new RuntimeException();
			}
			// The first unrecognised token aborts parsing.
			System.out.println("Unknown option '" + aux.savedArgs[i] + "'. "
							   + "Run with '--help' for a list of available options.");
			throw new RuntimeException();
		}

		this.bootstrapServer = bootstrapServer;
		this.schemaRegistry = schemaRegistry;
		this.topic = topic;
		this.count = count;
		this.username = username;
		// Password specs are resolved only after the loop finishes, so an unknown option fails
		// before readPassword is called.
		this.password = TibAux.readPassword(password, "FTL user password: ");
		this.trustFile = trustFile;
		this.trustFilePassword = TibAux.readPassword(trustFilePassword, "Java KeyStore password: ");
		this.trustEveryone = trustEveryone;
		this.quiet = quiet;

		// The null check is needed because this runs before validateOptions has rejected a missing
		// registry.
		isSecure = (this.schemaRegistry == null)
			? false
			: Stream
			.of(this.schemaRegistry.split(","))
			.anyMatch(elem -> elem.startsWith("https://"));

		// Must follow the isSecure assignment, since the trust checks depend on it.
		validateOptions();
	}




	/**
	 * Collects every missing required option into one message before failing, then checks the
	 * trust options, then the count.
	 */
	private void validateOptions() {
		StringBuilder requiredOptionsUsage = new StringBuilder();

		if (bootstrapServer == null)
			requiredOptionsUsage.append(TibConsumer.BOOTSTRAP_SERVER_USAGE);

		if (schemaRegistry == null)
			requiredOptionsUsage.append(TibConsumer.SCHEMA_REGISTRY_USAGE);

		if (topic == null)
			requiredOptionsUsage.append(TibConsumer.TOPIC_USAGE);

		if (requiredOptionsUsage.length() > 0) {
			System.out.println("The following options were required but not specified:");
			System.out.println(requiredOptionsUsage);
			throw new RuntimeException();
		}

		if (trustEveryone && trustFile != null) {
			System.out.println("Either --trust-everyone or --trust-file may be specified, but not both.");
			System.out.println(TibConsumer.TRUST_EVERYONE_USAGE + TibConsumer.TRUST_FILE_USAGE);
			throw new RuntimeException();
		}

		if (isSecure && !trustEveryone && trustFile == null) {
			System.out.println("Either --trust-everyone or --trust-file must be specified when a secure\nschema repository is used.");
			System.out.println(TibConsumer.TRUST_EVERYONE_USAGE + TibConsumer.TRUST_FILE_USAGE);
			throw new RuntimeException();
		}

		// -1 is the unset marker; any other value below 1, such as 0 from "--count 0", fails.
		if (count != -1 && count < 1) {
			System.out.println("Message count must be more than 0.");
			throw new RuntimeException();
		}
	}

	private Properties getProperties() {
		Properties properties = new Properties();

		properties.setProperty("bootstrap.servers", bootstrapServer);
		properties.setProperty("key.deserializer", "com.tibco.messaging.kafka.avro.AvroDeserializer");
		properties.setProperty("value.deserializer", "com.tibco.messaging.kafka.avro.AvroDeserializer");
		// A random group id is chosen on every run, so offsets committed by an earlier run's group
		// are not reused.
		properties.setProperty("group.id", Integer.toString(ThreadLocalRandom.current().nextInt()));

		/*
		 * The schema registry URLs are assumed to have no path component, so
		 * "/schema/v1" is appended to each of them to obtain the actual
		 * Kafka Avro schema registry URLs.
		 */
		properties.setProperty("schema.registry.url", Stream
							   .of(schemaRegistry.split(","))
							   .map(elem -> elem + "/schema/v1")
							   .collect(Collectors.joining(",")));

		// Trust settings are added only for an https registry; with plain http a given trust file
		// is ignored.
		if (isSecure) {
			if (trustEveryone) {
				properties.setProperty("ftl.trust.type", "everyone");
			}
			else if (trustFile != null) {
				// Prefers handing the trust store over as a PEM string; if converting it throws
				// IOException, the file path is passed instead.
				try {
					String trustString = TibAux.trustStoreToPEMString(trustFile, trustFilePassword);
					properties.setProperty("ftl.trust.type", "string");
					properties.setProperty("ftl.trust.string", trustString);
				}
				catch (IOException e) {
					properties.setProperty("ftl.trust.type", "file");
					properties.setProperty("ftl.trust.file", trustFile);
				}
			}
		}

		// Credentials are sent whether or not the registry is secure.
		if (username != null)
			properties.setProperty("ftl.username", username);

		if (password != null)
			properties.setProperty("ftl.password", password);

		return properties;
	}


	/**
	 * The flag is set first, so the poll loop ends after its current iteration. The rate is
	 * messages divided by elapsed seconds, for example 500 messages over 2500 ms gives 200.00
	 * msgs/sec.
	 */
	private void handleShutdown() {
		shuttingDown = true;
		endTime = Instant.now();
		System.out.println("Consumed " + numMessagesReceived + " messages in "
						   + TibAux.humanReadableDuration(Duration.between(startTime, endTime)) + " ("
						   + String.format("%.2f", (numMessagesReceived / (Duration.between(startTime, endTime).toMillis() / 1000.0)))
						   + " msgs/sec.)");
	}

	// shutdown hook
	@Override
	public void run() {
		// When the count limit is reached, handleShutdown has already run from the loop, so the
		// JVM's later call of this hook finds shuttingDown set and prints nothing a second time.
		if (!shuttingDown)
			handleShutdown();
	}

	/**
	 * Requires a fully constructed instance, since getProperties reads the validated fields.
	 */
	private void work() {
		consumer = new KafkaConsumer<>(getProperties());
		consumer.subscribe(Arrays.asList(topic));
		startTime = Instant.now();

		// Registered only after startTime is set, so a hook firing at any point has a start for
		// Duration.between.
		Runtime.getRuntime().addShutdownHook(this);

		try {
			while(!shuttingDown) {
				// Each poll blocks for up to about one second, which bounds how long the loop
				// takes to notice shuttingDown set by the hook.
				ConsumerRecords<Object, GenericRecord> records = consumer.poll(Duration.ofMillis(1000));
				// Restarts the clock on the first delivered batch, so subscription and group join
				// time is excluded from the rate.
				if (numMessagesReceived == 0 && records.count() > 0)
					startTime = Instant.now();
				numMessagesReceived += records.count();
				if (!quiet)
					for (ConsumerRecord<Object, GenericRecord> record : records)
						System.out.println(record.value().toString());
				// a single poll may deliver more records than are still needed
				if (count != -1 && numMessagesReceived >= count)
					handleShutdown();
			}
		}
		catch (RuntimeException e) {
			// A failure inside the loop is printed rather than rethrown, so the consumer below is
			// still closed.
			e.printStackTrace();
		}

		consumer.close();
	}

	/**
	 * Parsing or validation errors leave work uncalled, so no shutdown hook exists and no summary
	 * is printed for them.
	 */
	public static void main(String[] args) {
		TibConsumer c;
		try {
			c = new TibConsumer(args);
			c.work();
		}
		catch (RuntimeException e) {
			System.exit(1);
		}
	}
}
