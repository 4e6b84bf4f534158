/*
 * Checks ConfigurationConverter, which turns a server's main configuration file and the files it
 * names into one JSON model. convert runs it in this JVM through convert, validate, save and
 * close, and run starts its main in a child JVM through ProgramTest.java and returns the exit
 * status. conf writes one input file into a test folder. The tests then read the model and assert
 * values section by section, with first giving a section's first entry.
 */
package com.tibco.messaging.emsca.converter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

import com.tibco.messaging.emsca.ProgramTest;
import com.tibco.messaging.emsca.StandInServers;

/** tibemsconf2json: a tibemsd.conf with the files it names, and a fault-tolerant pair. */
public class ConverterTest {

    static File conf(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        StandInServers.write(f, text);
        return f;
    }

    /**
     * Runs convert, validate, save and close in that order; the file is saved before the check,
     * which fails the test when the highest level validation reports is above WARNING, such as
     * SEVERE.
     */
    static void convert(String... args) throws Exception {
        ConfigurationConverter cc = new ConfigurationConverter(args);
        cc.convert();
        Level highest = cc.validate();
        cc.save();
        cc.close();
        assertTrue(highest.intValue() <= Level.WARNING.intValue());
    }

    /**
     * The section must be a non-empty array.
     */
    static JSONObject first(JSONObject model, String section) {
        return (JSONObject) ((JSONArray) model.get(section)).get(0);
    }

    /** Runs tibemsconf2json as its users do, in a child JVM, and returns its exit status. */
    static int run(File dir, String... args) throws Exception {
        // The child's output goes to out.log in the test folder, which the test reads afterwards;
        // it must exit within 60 seconds.
        Process p = ProgramTest.java(new File(dir, "out.log"), ConfigurationConverter.class.getName(), args);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    public void convertsConfWithItsFiles() throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        // The main file mixes plain settings, flags written as enabled, enable or false, sizes,
        // numbers and one line per section file, each named by its bare file name.
        String text = "server = EMS-SERVER\nlisten = tcp://localhost:7222\nauthorization = enabled\n"
                + "users = users.conf\nqueues = queues.conf\nacl_list = acl.conf\nfactories = factories.conf\n"
                + "routes = routes.conf\nbridges = bridges.conf\ntransports = transports.conf\ntibrvcm = tibrvcm.conf\n"
                + "durables = durables.conf\nchannels = channels.conf\nlog_trace = DEFAULT,+CONNECT\nstatistics = enable\n"
                + "fips140-2 = false\nftl_url = http://localhost:8080\nmax_connections = 100\n"
                + "store = /var/ems/data\nmax_msg_memory = 512MB\nmsg_swapping = enable\nft_heartbeat = 3\n"
                + "dbstore_driver_name = org.mariadb.jdbc.Driver\nssl_require_client_cert = enable\n";
        File main = conf(dir, "tibemsd.conf", text);
        // The first user has an empty password field and the second has secret, so users[1]
        // carries password secret.
        conf(dir, "users.conf", "admin::\"Administrator\"\nbob:secret:\"Bob\"\n");
        // The > line becomes queues[0], so queue.sample with prefetch=5 is queues[1].
        conf(dir, "queues.conf", ">\nqueue.sample secure,prefetch=5,maxRedelivery=3\n");
        conf(dir, "acl.conf", "QUEUE=queue.sample USER=bob PERM=send,receive\n");
        conf(dir, "factories.conf", "[ConnectionFactory]\n  type = generic\n  url = tcp://localhost:7222\n");
        conf(dir, "routes.conf", "[other]\n  url = tcp://otherhost:7222\n");
        conf(dir, "bridges.conf", "[topic:topic.sample]\n  queue = queue.sample\n");
        conf(dir, "transports.conf", "[RVCM01]\n  type = tibrvcm\n");
        conf(dir, "tibrvcm.conf", "RVCM01 listener1 subject.a\n");
        conf(dir, "durables.conf", "topic.sample dur1 clientid=c1\n");
        conf(dir, "channels.conf", "[ch1]\n  address = 239.1.1.1:7777\n");
        // not named in tibemsd.conf: found beside it, wherever the tool runs
        conf(dir, "groups.conf", "ops:\"Operators\"\n  bob\n");
        // > and topic.sample give two topics.
        conf(dir, "topics.conf", ">\ntopic.sample\n");
        // Three store sections in order: two file stores, then an mstore at index 2 with a
        // truncate flag, a scan interval and a processor id.
        conf(dir, "stores.conf", "[$sys.failsafe]\n  type = file\n  file = sync-msgs.db\n  mode = sync\n  file_crc = true\n"
                + "  file_destination_defrag = 100MB\n[$sys.nonfailsafe]\n  type = file\n  file = async-msgs.db\n"
                + "[$sys.meta]\n  type = mstore\n  mstore_truncate = true\n  scan_iter_interval = 5sec\n  processor_id = 2\n");

        File out = new File(dir, "out.json");
        // Exit status 0 and no SEVERE line in the log show that conversion and save succeeded.
        assertEquals(0, run(dir, "-conf", main.getPath(), "-json", out.getPath()));
        assertFalse(StandInServers.read(new File(dir, "out.log")).contains("SEVERE"));
        JSONObject model = (JSONObject) JSONValue.parse(StandInServers.read(out));
        JSONObject tibemsd = (JSONObject) model.get("tibemsd");
        assertEquals("/var/ems/data", tibemsd.get("store"));
        assertEquals("512MB", tibemsd.get("max_msg_memory"));
        // enable and enabled become true, false stays false, plain numbers become longs such as
        // ft_heartbeat 3 and max_connections 100, and sizes such as 512MB and 100MB stay strings.
        assertEquals(Boolean.TRUE, tibemsd.get("msg_swapping"));
        assertEquals(3L, tibemsd.get("ft_heartbeat"));
        assertEquals("org.mariadb.jdbc.Driver", tibemsd.get("dbstore_driver_name"));
        // ssl_require_client_cert goes into a nested ssl object, as ftl_url becomes url inside
        // ftl.
        assertEquals(Boolean.TRUE, ((JSONObject) tibemsd.get("ssl")).get("ssl_require_client_cert"));
        JSONObject mstore = (JSONObject) ((JSONArray) model.get("stores")).get(2);
        assertEquals("mstore", mstore.get("type"));
        assertEquals(Boolean.TRUE, mstore.get("mstore_truncate"));
        assertEquals("5sec", mstore.get("scan_iter_interval"));
        assertEquals(2L, mstore.get("processor_id"));
        assertEquals("100MB", first(model, "stores").get("file_destination_defrag"));
        assertEquals("EMS-SERVER", tibemsd.get("server"));
        assertEquals(Boolean.TRUE, tibemsd.get("authorization"));
        assertEquals(Boolean.FALSE, tibemsd.get("fips140-2"));
        assertEquals(100L, tibemsd.get("max_connections"));
        assertEquals("DEFAULT,+CONNECT", tibemsd.get("log_trace"));
        assertEquals("http://localhost:8080", ((JSONObject) tibemsd.get("ftl")).get("url"));
        // listen becomes the first entry of primary_listens.
        assertEquals("tcp://localhost:7222", ((JSONObject) ((JSONArray) tibemsd.get("primary_listens")).get(0)).get("url"));
        assertEquals("secret", ((JSONObject) ((JSONArray) model.get("users")).get(1)).get("password"));
        assertEquals(5L, ((JSONObject) ((JSONArray) model.get("queues")).get(1)).get("prefetch"));
        assertEquals("bob", first(model, "acls").get("user"));
        assertEquals("generic", first(model, "factories").get("type"));
        assertEquals("tcp://otherhost:7222", first(model, "routes").get("url"));
        assertEquals("topic.sample", first(model, "bridges").get("topic"));
        assertEquals("tibrvcm", first(model, "transports").get("type"));
        assertEquals("listener1", first(model, "tibrvcm").get("listener"));
        assertEquals("c1", first(model, "durables").get("clientid"));
        assertEquals("239.1.1.1:7777", first(model, "channels").get("address"));
        // groups.conf gives a group ops, with its member on the indented line below.
        assertEquals("ops", first(model, "groups").get("name"));
        assertEquals(2, ((JSONArray) model.get("topics")).size());
        assertEquals(Boolean.TRUE, first(model, "stores").get("file_crc"));
        // stores.conf has three sections, so the model has three stores, the first with file_crc
        // true.
        assertEquals(3, ((JSONArray) model.get("stores")).size());

        // a file that can't be written is a failure too
        assertEquals(255, run(dir, "-conf", main.getPath(), "-json", new File(dir, "missing/out.json").getPath()));

        // conf overwrites tibemsd.conf, which main still points to; the misspelled key
        // max_msg_memroy makes the run end with 255 as well.
        conf(dir, "tibemsd.conf", text + "max_msg_memroy = 1GB\n");
        assertEquals(255, run(dir, "-conf", main.getPath(), "-json", out.getPath()));
    }

    @Test
    public void spacedEntriesAndEmptyValues() throws Exception {
        File dir = Files.createTempDirectory("spaced").toFile();
        File main = conf(dir, "tibemsd.conf", "users = users.conf\nqueues = queues.conf\nfactories = factories.conf\n"
                + "routes = routes.conf\nstores = stores.conf\nserver = EMS-LAST\n");
        // Fields are split on colons with spaces around them; job2's empty middle field gives a
        // null password.
        conf(dir, "users.conf", "job1 : abc2 : \"sir this is called job1\"\njob2 : : \"said he\"\n");
        // A bracketed prefix before the name does not become part of it, and properties may be
        // separated by a comma and a space.
        conf(dir, "queues.conf", "[q1.jndi] queue.jndi secure\nqueue.spaced prefetch=5, exclusive\n");
        // Keys with nothing after = appear here and in routes.conf and stores.conf; the entries
        // around them must still be read.
        conf(dir, "factories.conf", "ssl_verify_host = disabled\n[ConnectionFactory]\n  url = tcp://localhost:7222\n  metric =\n");
        conf(dir, "routes.conf", "[R1]\n  url = tcp://other:7222\n  zone_type =\n  incoming_topic =\n");
        conf(dir, "stores.conf", "[$sys.failsafe]\n  type = file\n  mode =\n");
        // This constructor takes the main file, the output file and the log file directly; only
        // convert is called, and the model it returns is checked.
        ConfigurationConverter cc = new ConfigurationConverter(main, new File(dir, "out.json"), new File(dir, "out.log"));
        JSONObject model = cc.convert();
        cc.close();
        // every line was read, up to the last one of tibemsd.conf
        assertEquals("EMS-LAST", ((JSONObject) model.get("tibemsd")).get("server"));
        assertEquals("tcp://other:7222", first(model, "routes").get("url"));
        JSONObject job1 = first(model, "users");
        assertEquals("job1", job1.get("name"));
        // The quoted text in the third field is not taken as the password.
        assertEquals("abc2", job1.get("password"));
        assertNull(((JSONObject) ((JSONArray) model.get("users")).get(1)).get("password"));
        JSONObject jndi = first(model, "queues");
        assertEquals("queue.jndi", jndi.get("name"));
        assertEquals(Boolean.TRUE, jndi.get("secure"));
        assertEquals(Boolean.TRUE, ((JSONObject) ((JSONArray) model.get("queues")).get(1)).get("exclusive"));
    }

    @Test
    public void faultTolerantPair() throws Exception {
        File dir = Files.createTempDirectory("ft").toFile();
        // Two files describe one server on hostA and hostB, each naming the other as ft_active and
        // writing its own log file.
        File p = conf(dir, "p.conf", "server = EMS-FT\nlisten = tcp://hostA:7222\nft_active = tcp://hostB:7222\nlogfile = a.log\n");
        File s = conf(dir, "s.conf", "server = EMS-FT\nlisten = tcp://hostB:7222\nft_active = tcp://hostA:7222\nlogfile = b.log\n");
        File out = new File(dir, "ft.json");
        // -secondaryconf supplies the second file; convert also requires validation at WARNING or
        // below.
        convert("-conf", p.getPath(), "-secondaryconf", s.getPath(), "-json", out.getPath());
        JSONObject tibemsd = (JSONObject) ((JSONObject) JSONValue.parse(StandInServers.read(out))).get("tibemsd");
        JSONObject primary = (JSONObject) ((JSONArray) tibemsd.get("primary_listens")).get(0);
        JSONObject secondary = (JSONObject) ((JSONArray) tibemsd.get("secondary_listens")).get(0);
        // The primary listen is marked ft_active, the secondary listen takes s.conf's url, and
        // s.conf's logfile becomes secondary_logfile.
        assertEquals(Boolean.TRUE, primary.get("ft_active"));
        assertEquals("tcp://hostB:7222", secondary.get("url"));
        assertEquals("b.log", tibemsd.get("secondary_logfile"));
    }
}
