/*
 * Drives the monitoring routes of a running admin server against one managed server whose
 * configuration and runtime state are JSON files that StandInServers writes for port 7501. start
 * registers that server as m over tcp before any test runs. Each test reads it back through list
 * and first, which parse the monitoring_<type> array of a GET answer. The name-ascending method
 * order runs monitorEveryType before purgeDestroyCompactAndTransactions, which purges, commits,
 * rolls back and deletes, so the counts the first test asserts are still intact when it reads
 * them. Both tests share the static server, its folder and the files in it.
 */
package com.tibco.messaging.emsca;

import static org.junit.Assert.*;

import java.io.File;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Monitoring a managed server, and the purge, destroy, compact and transaction jobs, through the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // monitoring first, then the jobs that change the server
public class MonitoringTest {
    /**
     * Shared by both tests; start sets all three fields, and stop uses only server.
     */
    static StandInServers ems;
    static TestServer server;
    static File dir;

    /**
     * Written as tibemsd.json: three queues, two of whose names match q.*, one topic with one
     * durable, a route, a channel, a file store and a dbstore, and a cm transport with one
     * listener; the counts in monitorEveryType follow from these lists.
     */
    static final String CONFIG = "{\"model_version\":\"1.0\",\"tibemsd\":{\"server\":\"M\",\"routing\":true,"
        + "\"multicast\":true,\"tibrv_transports\":true},"
        + "\"queues\":[{\"name\":\"orders\",\"maxbytes\":\"10MB\"},{\"name\":\"q.a\"},{\"name\":\"q.b\"}],\"topics\":[{\"name\":\"news\"}],"
        + "\"durables\":[{\"topic\":\"news\",\"name\":\"d1\",\"clientid\":\"c1\"}],"
        + "\"routes\":[{\"name\":\"R2\",\"url\":\"tcp://other:7222\"}],\"channels\":[{\"channel\":\"ch1\",\"address\":\"239.1.1.1:7777\"}],"
        + "\"stores\":[{\"name\":\"$sys.failsafe\",\"type\":\"file\",\"file\":\"sync.db\",\"mode\":\"sync\"},"
        + "{\"name\":\"db1\",\"type\":\"dbstore\"}],"
        + "\"transports\":[{\"name\":\"cm1\",\"type\":\"tibrvcm\"}],\"tibrvcm\":[{\"transport\":\"cm1\",\"listener\":\"L1\",\"subject\":\"a.b\"}]}";
    /**
     * Written as runtime.json: orders has 5 pending, one connection owns one consumer on orders
     * and one producer on news, the durable has 3 pending, and of two transactions only the first
     * names a destination and a pending count. The job test rereads this file after changes.
     */
    static final String RUNTIME = "{\"settings\":{\"statistics\":true},"
        + "\"destinations\":{\"queue:orders\":{\"pending_count\":5,\"pending_size\":500},\"topic:news\":{\"pending_count\":2}},"
        + "\"connections\":[{\"id\":1,\"user\":\"alice\",\"host\":\"h1\",\"session_count\":1}],"
        + "\"consumers\":[{\"id\":11,\"connection_id\":1,\"user\":\"alice\",\"destination\":\"orders\",\"dest_type\":1}],"
        + "\"producers\":[{\"id\":21,\"connection_id\":1,\"user\":\"alice\",\"destination\":\"news\",\"dest_type\":2}],"
        + "\"durables\":[{\"name\":\"d1\",\"clientid\":\"c1\",\"topic\":\"news\",\"pending_count\":3}],"
        + "\"transactions\":[{\"format_id\":1,\"gtid\":\"g1\",\"bqual\":\"b1\",\"destination\":\"queue:orders\",\"pending_count\":2},"
        + "{\"format_id\":1,\"gtid\":\"g2\",\"bqual\":\"b2\"}],"
        + "\"stores\":{\"$sys.failsafe\":{\"size\":1000,\"in_use\":300,\"not_in_use\":700}},"
        + "\"cm_ledger\":{\"cm1\":[{\"subject\":\"a.b\",\"total_msgs\":4}]},\"routes\":{\"R2\":{\"connected\":true}}}";

    @BeforeClass
    public static void start() throws Exception {
        // Created first because its constructor sets the ems.standin.root property before the
        // admin server starts.
        ems = new StandInServers();
        // Returns the localhost_7501 folder, kept in dir so runtime() can reread runtime.json
        // after a job changes it.
        dir = ems.server(7501, CONFIG, RUNTIME);
        server = new TestServer();
        // Registers the server under the name m over tcp; 201 means it was created, and every
        // monitor path below starts with /runtime/monitor/m/.
        assertEquals(201, server.request("POST", "/servers/m/?protocol=tcp&host=localhost&port=7501", null).status);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * GETs /runtime/monitor/m/<type>/<query>, so query is a name or pattern ending in a slash, a
     * ?-query, or empty. Unless the status is 200 the test fails with the body as its message;
     * otherwise the monitoring_<type> array is returned, e.g. monitoring_queues.
     */
    static JSONArray list(String type, String query) throws Exception {
        TestServer.Answer a = server.get("/runtime/monitor/m/" + type + "/" + query);
        assertEquals(a.body, 200, a.status);
        return (JSONArray) ((JSONObject) JSONValue.parse(a.body)).get("monitoring_" + type);
    }

    /**
     * Takes record 0 of the unfiltered list, so it throws IndexOutOfBoundsException when the list
     * is empty; use it only where a record is expected.
     */
    static JSONObject first(String type) throws Exception {
        return (JSONObject) list(type, "").get(0);
    }

    /**
     * Reads the file on disk, to check what a job wrote rather than what monitoring reports.
     */
    static JSONObject runtime() throws Exception {
        return StandInServers.json(new File(dir, "runtime.json"));
    }

    @Test
    public void monitorEveryType() throws Exception {
        // The server route answers a single server object rather than a monitoring_ array, so it
        // is parsed by hand; connection_count 1 comes from RUNTIME and queue_count 3 from CONFIG.
        JSONObject info = (JSONObject) ((JSONObject) JSONValue.parse(server.get("/runtime/monitor/m/server/").body)).get("server");
        assertEquals("M", info.get("server"));
        assertEquals(1L, info.get("connection_count"));
        assertEquals(3L, info.get("queue_count"));

        assertEquals(3, list("queues", "").size());
        assertEquals(2, list("queues", "q.*/").size());
        // pageNum 0 with maxRecords -1 returns all three queues, maxRecords=1 caps the page at
        // one, and an empty maxRecords value gives all three again.
        JSONArray page = list("queues", "?pageNum=0&maxRecords=-1");
        assertEquals(3, page.size());
        assertEquals(1, list("queues", "?maxRecords=1").size());
        assertEquals(3, list("queues", "?maxRecords=").size());
        // orders has pending_count 5 in RUNTIME and one consumer, the one with id 11.
        assertEquals(5L, ((JSONObject) list("queues", "orders/").get(0)).get("pending_message_count"));
        assertEquals(1L, ((JSONObject) list("queues", "orders/").get(0)).get("consumer_count"));
        // maxbytes 10MB in CONFIG is reported in bytes: 10 × 1024 × 1024 = 10485760.
        assertEquals(10485760L, ((JSONObject) list("queues", "orders/").get(0)).get("maxbytes"));
        assertEquals(1, list("topics", "?pageNum=0&maxRecords=-1").size());
        assertEquals("news", first("topics").get("name"));
        // -2 asks for all records, unsorted and sorted
        assertEquals(1, list("durables", "?maxRecords=-2&sort=none").size());
        assertEquals(1, list("durables", "?maxRecords=-2").size());
        // displayName joins clientid and name with a colon, c1 and d1 here; the purge and delete
        // routes below address the durable the same way.
        assertEquals("c1:d1", first("durables").get("displayName"));
        assertEquals("alice", first("connections").get("user_name"));
        assertEquals("orders", first("consumers").get("destination"));
        assertEquals("news", first("producers").get("destination"));
        assertEquals("d1", first("subscriptions").get("name"));
        assertEquals("R2", first("routes").get("name"));
        assertEquals("ch1", first("channels").get("name"));
        // Both stores are listed, the dbstore too, though only the file store has figures in
        // RUNTIME.
        assertEquals(2, list("stores", "").size());
        // Both transactions are listed, including g2, which has no destination.
        assertEquals(2, list("transactions", "").size());
        assertEquals("L1", first("cmlisteners").get("name"));
        assertEquals("a.b", first("cmledgers").get("subject"));
    }

    @Test
    public void purgeDestroyCompactAndTransactions() throws Exception {
        assertEquals(200, server.request("POST", "/runtime/monitor/m/queue/orders/?purge", null).status);
        // Purging must bring orders from 5 to 0; if the queue vanished from the list, -1 is
        // compared so the assertion fails instead of throwing.
        assertEquals(0L, list("queues", "orders/").isEmpty() ? -1L : ((JSONObject) list("queues", "orders/").get(0)).get("pending_message_count"));
        assertEquals(200, server.request("POST", "/runtime/monitor/m/topic/news/?purge", null).status);
        assertEquals(200, server.request("POST", "/runtime/monitor/m/durable/c1:d1/?purge", null).status);
        // The durable's pending count, 3 in RUNTIME, drops to 0.
        assertEquals(0L, first("durables").get("pending_message_count"));
        // A queue that is in neither file cannot be purged and answers 500.
        assertEquals(500, server.request("POST", "/runtime/monitor/m/queue/missing/?purge", null).status);

        assertEquals(200, server.request("POST", "/runtime/monitor/m/stores/$sys.failsafe/?compact", null).status);
        // Compacting shrinks the file store to what is in use: size 1000 with in_use 300 becomes
        // 300.
        assertEquals(300L, ((JSONObject) ((JSONObject) runtime().get("stores")).get("$sys.failsafe")).get("size"));
        // Compacting db1, the dbstore with no runtime entry, answers 500.
        assertEquals(500, server.request("POST", "/runtime/monitor/m/stores/db1/?compact", null).status);

        // Transactions are addressed by the ref that monitoring returns, not by gtid.
        String ref = (String) first("transactions").get("ref");
        assertEquals(200, server.request("POST", "/runtime/monitor/m/transactions/" + ref + "/?commit", null).status);
        // After the purge left orders at 0, committing the transaction with pending_count 2 on
        // queue:orders leaves the runtime count at 2.
        assertEquals(2L, ((JSONObject) ((JSONObject) runtime().get("destinations")).get("queue:orders")).get("pending_count"));
        // The committed transaction is gone, so a rollback with the same ref is 404.
        assertEquals(404, server.request("POST", "/runtime/monitor/m/transactions/" + ref + "/?rollback", null).status);
        // Read again because the remaining transaction is now the first one listed.
        ref = (String) first("transactions").get("ref");
        assertEquals(200, server.request("POST", "/runtime/monitor/m/transactions/" + ref + "/?rollback", null).status);
        assertTrue(list("transactions", "").isEmpty());

        assertEquals(200, server.request("DELETE", "/runtime/monitor/m/queue/q.b/", null).status);
        assertEquals(2, list("queues", "").size());
        // Deleting a queue removes it from tibemsd.json on disk as well as from monitoring.
        assertFalse(StandInServers.read(new File(dir, "tibemsd.json")).contains("q.b"));
        assertEquals(200, server.request("DELETE", "/runtime/monitor/m/durable/c1:d1/", null).status);
        assertTrue(list("durables", "").isEmpty());
        assertEquals(200, server.request("DELETE", "/runtime/monitor/m/topic/news/", null).status);
        // The one consumer had connection_id 1, so destroying that connection also empties the
        // consumers list in runtime.json.
        assertEquals(200, server.request("DELETE", "/runtime/monitor/m/connection/1/", null).status);
        assertTrue(((JSONArray) runtime().get("consumers")).isEmpty());
        assertEquals(200, server.request("DELETE", "/runtime/monitor/m/route/R2/", null).status);
        assertTrue(list("routes", "").isEmpty());
    }
}
