/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: an administration
 * connection to a stand-in message server (see ServerStore), doing on that server's state what the calls ask.
 */
package com.tibco.tibjms.admin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * An administration connection. It connects to the first running server of the URL list (parts separated by
 * ',' or '|') whose state is active, else to the first running one; a server that has
 * {@code "authorization": true} in its tibemsd section checks the user and password against its users.
 * <p>
 * Each open connection counts as one admin connection with one session, consumer and producer.
 */
public class TibjmsAdmin {
    private static final long TRACE_CONFIG = 1L << 13;
    private static final long TRACE_CONFIG_DETAIL = 1L << 35;
    private static final String[] SETTINGS = {"statistics", "detailed_statistics", "rate_interval", "cleanup_interval",
        "max_statistics_memory", "client_trace_target", "client_trace_type", "client_trace_value",
        "trace_buffer_size", "trace_buffer_items"};

    private final ServerStore server;
    private final long id;
    private boolean autoSave = true;
    private boolean closed;
    private List<DestinationInfo> cursor = Collections.emptyList();
    private int cursorPosition;

    public TibjmsAdmin(String url, String user, String password) throws TibjmsAdminException {
        this(url, user, password, null);
    }

    @SuppressWarnings("rawtypes")
    public TibjmsAdmin(String url, String user, String password, Map sslParams) throws TibjmsAdminException {
        ServerStore chosen = null;
        for (String part : url.split("[,|]")) {
            // The library opens a network connection to the server named by each URL. This stub
            // only looks the URL up in ServerStore and reaches no network.
            ServerStore s = ServerStore.find(part.trim());
            if (s == null) {
                continue;
            }
            JSONObject rt = s.runtime();
            if (Boolean.FALSE.equals(rt.get("running"))) {
                continue;
            }
            if (part.trim().startsWith("ssl://")) {
                // The library makes an SSL handshake with the server. This stub only checks that
                // the parameters are there and that any identity file loads as a key store; it
                // does no handshake and checks no trust.
                checkSSL(sslParams);
            }
            if (chosen == null || (state(rt) & 4) == 4) {
                boolean active = (state(rt) & 4) == 4;
                chosen = s;
                if (active) {
                    break;
                }
            }
        }
        if (chosen == null) {
            throw new TibjmsAdminException("Failed to connect to " + url);
        }
        server = chosen;
        synchronized (server) {
            authenticate(server.config(), user, password);
            JSONObject rt = server.runtime();
            id = nextId(rt);
            server.save(rt);
            JSONObject conn = new JSONObject();
            conn.put("id", id);
            conn.put("user", user);
            // These are fixed values in this stub, so every admin connection shows the same local
            // host and address. The library reports the host the client really connected from.
            conn.put("host", "localhost");
            conn.put("address", "127.0.0.1");
            conn.put("url", server.url);
            conn.put("admin", true);
            conn.put("session_count", 1L);
            conn.put("consumer_count", 1L);
            conn.put("producer_count", 1L);
            conn.put("start_time", System.currentTimeMillis());
            server.admins.put(id, conn);
        }
    }

    @SuppressWarnings("rawtypes")
    private static void checkSSL(Map ssl) throws TibjmsAdminException {
        if (ssl == null) {
            throw new TibjmsAdminException("SSL parameters required for an ssl:// URL");
        }
        Object identity = ssl.get("com.tibco.tibjms.ssl.identity");
        if (identity != null) {
            Object pw = ssl.get("com.tibco.tibjms.ssl.password");
            char[] password = pw == null ? null : pw.toString().toCharArray();
            Exception failure = null;
            for (String type : new String[] {"PKCS12", "JKS"}) {
                try (InputStream in = new FileInputStream(identity.toString())) {
                    KeyStore.getInstance(type).load(in, password);
                    return;
                } catch (Exception e) {
                    failure = e;
                }
            }
            throw new TibjmsAdminException("Cannot load SSL identity " + identity + ": " + failure.getMessage());
        }
    }

    /** Checks the user and password when the server has authorization enabled. */
    private static void authenticate(JSONObject config, String user, String password) throws TibjmsAdminException {
        JSONObject tibemsd = obj(config, "tibemsd");
        Object authorization = tibemsd.get("authorization");
        if (!Boolean.TRUE.equals(authorization) && !"enabled".equals(authorization)) {
            return;
        }
        for (JSONObject u : list(config.get("users"))) {
            if (u.get("name") != null && u.get("name").equals(user)) {
                String stored = (String) u.get("password");
                if (stored == null || stored.isEmpty() ? password == null || password.isEmpty() : passwordMatches(stored, password)) {
                    return;
                }
                break;
            }
        }
        throw new TibjmsAdminException("Authentication failed for user '" + user + "'");
    }

    /** A password as kept in users: hashed ($2$salt$hash), mangled ($man$...) or plain. */
    private static boolean passwordMatches(String stored, String password) throws TibjmsAdminException {
        if (password == null) {
            return false;
        }
        if (stored.startsWith("$2$")) {
            String[] parts = stored.split("\\$");
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(parts[2].getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
                byte[] hash = mac.doFinal(password.getBytes(StandardCharsets.UTF_8));
                byte[] expected = Base64.getMimeDecoder().decode(parts[3]);
                return expected.length == 18 && java.util.Arrays.equals(expected, java.util.Arrays.copyOf(hash, 18));
            } catch (Exception e) {
                return false;
            }
        }
        if (stored.startsWith("$man$")) {
            return password.equals(AdminUtils.unmanglePassword(Base64.getMimeDecoder().decode(stored.substring(5))));
        }
        return stored.equals(password);
    }

    // ---- helpers over the JSON state

    private static int state(JSONObject rt) {
        return rt.containsKey("state") ? ((Number) rt.get("state")).intValue() : 4;
    }

    private static long nextId(JSONObject rt) {
        long next = rt.get("next_id") instanceof Number ? ((Number) rt.get("next_id")).longValue() : 1000;
        rt.put("next_id", next + 1);
        return next;
    }

    static JSONObject obj(JSONObject o, String key) {
        Object v = o.get(key);
        if (!(v instanceof JSONObject)) {
            v = new JSONObject();
            o.put(key, v);
        }
        return (JSONObject) v;
    }

    static JSONArray arr(JSONObject o, String key) {
        Object v = o.get(key);
        if (!(v instanceof JSONArray)) {
            v = new JSONArray();
            o.put(key, v);
        }
        return (JSONArray) v;
    }

    @SuppressWarnings("unchecked")
    static List<JSONObject> list(Object v) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        if (v instanceof List) {
            for (Object o : (List<Object>) v) {
                if (o instanceof JSONObject) {
                    l.add((JSONObject) o);
                }
            }
        }
        return l;
    }

    private static JSONObject merged(JSONObject config, JSONObject runtime) {
        JSONObject v = new JSONObject();
        if (config != null) {
            v.putAll(config);
        }
        if (runtime != null) {
            v.putAll(runtime);
        }
        return v;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static long num(JSONObject o, String key) {
        return o.get(key) instanceof Number ? ((Number) o.get(key)).longValue() : 0;
    }

    /** The runtime state, while this connection is open and the server runs. */
    private JSONObject rt() throws TibjmsAdminException {
        if (closed) {
            throw new TibjmsAdminException("Connection is closed");
        }
        JSONObject rt = server.runtime();
        if (Boolean.FALSE.equals(rt.get("running"))) {
            throw new TibjmsAdminException("Server not running");
        }
        return rt;
    }

    private JSONObject settings(JSONObject rt) {
        return obj(rt, "settings");
    }

    private boolean statisticsEnabled(JSONObject rt) {
        return Boolean.TRUE.equals(settings(rt).get("statistics"));
    }

    /** Records a line in the trace buffer when it has room and the item is traced. */
    @SuppressWarnings("unchecked")
    private void trace(JSONObject rt, long item, String line) {
        JSONObject s = settings(rt);
        long size = num(s, "trace_buffer_size");
        if (size <= 0 || (num(s, "trace_buffer_items") & item) == 0) {
            return;
        }
        JSONArray lines = arr(rt, "trace_lines");
        lines.add(line);
        long total = 0;
        for (Object l : lines) {
            total += l.toString().length();
        }
        while (total > size && !lines.isEmpty()) {
            total -= lines.remove(0).toString().length();
        }
    }

    // ---- the connection and the server

    public void close() throws TibjmsAdminException {
        synchronized (server) {
            server.admins.remove(id);
            closed = true;
        }
    }

    public long getConnectionId() {
        return id;
    }

    public void setAutoSave(boolean autoSave) throws TibjmsAdminException {
        rt();
        this.autoSave = autoSave;
    }

    public ServerInfo getInfo() throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            JSONObject config = server.config();
            JSONObject tibemsd = obj(config, "tibemsd");
            JSONObject i = new JSONObject();
            i.put("server_name", tibemsd.containsKey("server") ? tibemsd.get("server") : server.dir.getName());
            i.put("hostname", server.url.replaceAll("^\\w+://|:\\d+$", ""));
            i.put("version", rt.containsKey("version") ? rt.get("version") : VersionInfo.SERVER_VERSION);
            i.put("state", (long) state(rt));
            i.put("process_id", rt.get("process_id"));
            i.put("module_path", tibemsd.get("module_path"));
            i.put("max_connections", tibemsd.get("max_connections"));
            i.put("fsync", tibemsd.get("store_fsync"));
            i.put("routing", tibemsd.get("routing"));
            i.put("multicast", tibemsd.get("multicast"));
            i.put("tibrv_transports", tibemsd.get("tibrv_transports"));
            i.put("route_recover_interval", tibemsd.get("route_recover_interval"));
            i.put("uptime", rt.get("start_time") instanceof Number ? System.currentTimeMillis() - num(rt, "start_time") : 0L);
            i.put("queue_count", (long) destinations(rt, config, 1).size());
            i.put("topic_count", (long) destinations(rt, config, 2).size());
            i.put("durable_count", (long) durables(rt, config).size());
            long pendingCount = 0, pendingSize = 0;
            for (Object d : obj(rt, "destinations").values()) {
                pendingCount += num((JSONObject) d, "pending_count");
                pendingSize += num((JSONObject) d, "pending_size");
            }
            i.put("pending_count", pendingCount);
            i.put("pending_size", pendingSize);
            long clients = list(rt.get("connections")).size(), admins = server.admins.size(), sessions = admins;
            for (JSONObject c : list(rt.get("connections"))) {
                sessions += num(c, "session_count");
            }
            i.put("client_connection_count", clients);
            i.put("admin_connection_count", admins);
            i.put("connection_count", clients + admins);
            i.put("session_count", sessions);
            i.put("consumer_count", list(rt.get("consumers")).size() + admins);
            i.put("producer_count", list(rt.get("producers")).size() + admins);
            i.put("statistics", tibemsd.get("statistics"));
            i.putAll(settings(rt));
            return new ServerInfo(i);
        }
    }

    /** Applies the snapshot's settings: statistics, client trace and trace buffer; they are not saved to the file. */
    public void updateServer(ServerInfo info) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            JSONObject s = settings(rt);
            for (String key : SETTINGS) {
                s.put(key, info.m.get(key));
            }
            server.save(rt);
        }
    }

    public StateInfo getStateInfo() throws TibjmsAdminException {
        return new StateInfo(Boolean.TRUE.equals(rt().get("appliance")));
    }

    /** Stops the server: clients are dropped and later connections fail. */
    public void shutdown() throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            rt.put("running", false);
            rt.remove("connections");
            rt.remove("consumers");
            rt.remove("producers");
            rt.remove("restart_required");
            server.admins.clear();
            server.save(rt);
        }
    }

    public String[] getTraceBuffer(boolean clear) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            JSONArray lines = arr(rt, "trace_lines");
            String[] a = new String[lines.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = lines.get(i).toString();
            }
            if (clear) {
                lines.clear();
                server.save(rt);
            }
            return a.length == 0 ? null : a;
        }
    }

    // ---- configuration

    /** @param reset take this configuration as the one later deployments start from */
    public Configuration getConfiguration(boolean reset) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            byte[] data = server.configBytes();
            if (reset) {
                rt.put("baseline", ServerStore.sha256(data));
            }
            trace(rt, TRACE_CONFIG, "Configuration read from tibemsd.json.");
            server.save(rt);
            return new Configuration(data);
        }
    }

    public Configuration createConfiguration() throws TibjmsAdminException {
        rt();
        return new Configuration();
    }

    /**
     * Deploys a configuration, refused when tibemsd.json changed since the configuration was last read
     * or deployed.
     */
    public void synchronizeConfiguration(Configuration configuration) throws TibjmsAdminException {
        deploy(configuration, true);
    }

    /** Deploys a configuration whatever became of tibemsd.json. */
    public void forceConfiguration(Configuration configuration) throws TibjmsAdminException {
        deploy(configuration, false);
    }

    private void deploy(Configuration configuration, boolean checkModified) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            byte[] data = configuration.getAsBytes();
            JSONObject next = ServerStore.parse(data);
            byte[] current = server.configBytes();
            Object baseline = rt.get("baseline");
            if (checkModified && baseline != null && !baseline.equals(ServerStore.sha256(current))) {
                throw new TibjmsAdminJsonFileModifiedException(
                    "The configuration file tibemsd.json was modified since it was last read or deployed.");
            }
            JSONObject previous = ServerStore.parse(current);
            int changes = 0;
            for (Object key : union(previous.keySet(), next.keySet())) {
                Object before = previous.get(key), after = next.get(key);
                if (before instanceof List || after instanceof List) {
                    changes += diff(rt, key.toString(), list(before), list(after));
                } else if (!eq(pruned(before), pruned(after))) {
                    changes++;
                    trace(rt, TRACE_CONFIG_DETAIL, "Changed " + key + ".");
                    if (key.equals("tibemsd")) {
                        rt.put("restart_required", true);
                    }
                }
            }
            if (!eq(pruned(previous.get("stores")), pruned(next.get("stores")))) {
                rt.put("restart_required", true);
            }
            trace(rt, TRACE_CONFIG, "Configuration deployed, " + changes + " change(s).");
            server.writeConfig(data);
            rt.put("baseline", ServerStore.sha256(data));
            server.save(rt);
        }
    }

    /** The value without its empty sections, null when nothing is left: empty and absent are the same setting. */
    private static Object pruned(Object v) {
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object p = pruned(e.getValue());
                if (p != null) {
                    o.put(e.getKey(), p);
                }
            }
            return o.isEmpty() ? null : o;
        }
        return v instanceof List && ((List<?>) v).isEmpty() ? null : v;
    }

    private static List<Object> union(java.util.Set<?> a, java.util.Set<?> b) {
        List<Object> keys = new ArrayList<Object>(a);
        for (Object k : b) {
            if (!keys.contains(k)) {
                keys.add(k);
            }
        }
        return keys;
    }

    private static String key(JSONObject o) {
        for (String k : new String[] {"name", "channel", "url"}) {
            if (o.get(k) != null) {
                return o.get(k).toString();
            }
        }
        return o.get("listener") + " " + o.get("subject");
    }

    /** Traces the elements of a section that were added, removed or changed; returns how many. */
    private int diff(JSONObject rt, String section, List<JSONObject> before, List<JSONObject> after) {
        int changes = 0;
        for (JSONObject a : after) {
            JSONObject b = null;
            for (JSONObject o : before) {
                if (key(o).equals(key(a))) {
                    b = o;
                }
            }
            if (b == null || !b.equals(a)) {
                changes++;
                trace(rt, TRACE_CONFIG_DETAIL, (b == null ? "Added " : "Changed ") + section + " '" + key(a) + "'.");
            }
        }
        for (JSONObject b : before) {
            boolean kept = false;
            for (JSONObject a : after) {
                kept |= key(a).equals(key(b));
            }
            if (!kept) {
                changes++;
                trace(rt, TRACE_CONFIG_DETAIL, "Removed " + section + " '" + key(b) + "'.");
            }
        }
        return changes;
    }

    public boolean isRestartRequired() throws TibjmsAdminException {
        return Boolean.TRUE.equals(rt().get("restart_required"));
    }

    /** Removes a configured element from tibemsd.json, leaving the last-read configuration as it was. */
    private boolean removeConfigured(String section, String name) throws TibjmsAdminException {
        JSONObject config = server.config();
        Iterator<?> it = arr(config, section).iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof JSONObject && name.equals(key((JSONObject) o))) {
                it.remove();
                if (autoSave) {
                    server.writeConfig(config.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
                return true;
            }
        }
        return false;
    }

    // ---- destinations

    /** EMS wildcards: names split on '.', '*' one element, '>' all that follow; null, "" or ">" all names. */
    static boolean matches(String pattern, String name) {
        if (pattern == null || pattern.isEmpty() || pattern.equals(">")) {
            return true;
        }
        String[] p = pattern.split("\\.", -1), n = name.split("\\.", -1);
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals(">")) {
                return n.length > i;
            }
            if (i >= n.length || !(p[i].equals("*") || p[i].equals(n[i]))) {
                return false;
            }
        }
        return p.length == n.length;
    }

    /** The queues (1) or topics (2): configured ones, then the ones clients created, sorted by name. */
    private List<DestinationInfo> destinations(JSONObject rt, JSONObject config, int type) {
        String kind = type == 1 ? "queue" : "topic";
        JSONObject runtime = obj(rt, "destinations");
        List<DestinationInfo> result = new ArrayList<DestinationInfo>();
        List<String> names = new ArrayList<String>();
        for (JSONObject c : list(config.get(kind + "s"))) {
            JSONObject v = merged(c, (JSONObject) runtime.get(kind + ":" + c.get("name")));
            v.put("static", true);
            names.add((String) c.get("name"));
            result.add(view(rt, type, v));
        }
        for (Object k : runtime.keySet()) {
            String name = k.toString().substring(kind.length() + 1);
            if (k.toString().startsWith(kind + ":") && !names.contains(name)) {
                JSONObject v = merged(null, (JSONObject) runtime.get(k));
                v.put("name", name);
                result.add(view(rt, type, v));
            }
        }
        Collections.sort(result, new Comparator<DestinationInfo>() {
            public int compare(DestinationInfo a, DestinationInfo b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return result;
    }

    private DestinationInfo view(JSONObject rt, int type, JSONObject v) {
        long consumers = 0;
        for (JSONObject c : list(rt.get("consumers"))) {
            if (eq(c.get("destination"), v.get("name")) && num(c, "dest_type") == type) {
                consumers++;
            }
        }
        v.put("consumer_count", consumers);
        if (!statisticsEnabled(rt)) {
            v.remove("in");
            v.remove("out");
        }
        if (type == 1) {
            return new QueueInfo(v);
        }
        long durablesOnTopic = 0, active = 0;
        for (JSONObject d : list(rt.get("durables"))) {
            if (eq(d.get("topic"), v.get("name"))) {
                durablesOnTopic++;
                active += Boolean.TRUE.equals(d.get("connected")) ? 1 : 0;
            }
        }
        if (!v.containsKey("durable_count")) {
            v.put("durable_count", durablesOnTopic);
            v.put("active_durable_count", active);
            v.put("subscriber_count", consumers);
            v.put("subscription_count", consumers + durablesOnTopic);
        }
        return new TopicInfo(v);
    }

    /**
     * The permType argument of getQueues, getTopics and getDestinations never reaches this method.
     * The stub returns every matching destination, while the library uses permType to limit the
     * result to, for example, static or dynamic destinations.
     */
    private DestinationInfo[] page(String pattern, int type, int cursorCommand, int size) throws TibjmsAdminException {
        synchronized (server) {
            if (cursorCommand == 1) {
                cursor = new ArrayList<DestinationInfo>();
                for (DestinationInfo d : destinations(rt(), server.config(), type)) {
                    if (matches(pattern, d.getName())) {
                        cursor.add(d);
                    }
                }
                cursorPosition = 0;
            }
            int n = Math.min(size, cursor.size() - cursorPosition);
            if (n <= 0) {
                return null;
            }
            DestinationInfo[] page = type == 1 ? new QueueInfo[n] : new TopicInfo[n];
            for (int i = 0; i < n; i++) {
                page[i] = cursor.get(cursorPosition++);
            }
            return page;
        }
    }

    /**
     * @param cursorCommand 1 starts a cursor over the matching destinations, 2 continues it
     * @return the next destinations, at most cursorSize; null when there are no more
     */
    DestinationInfo[] getDestinations(String pattern, int destinationType, int permType, boolean statOnly,
                                      int cursorCommand, int cursorSize) throws TibjmsAdminException {
        return page(pattern, destinationType, cursorCommand, cursorSize);
    }

    public TopicInfo[] getTopics(String pattern, int permType, int cursorCommand, int count) throws TibjmsAdminException {
        return (TopicInfo[]) page(pattern, 2, cursorCommand, count);
    }

    public QueueInfo[] getQueues(String pattern, int permType, int cursorCommand, int count) throws TibjmsAdminException {
        return (QueueInfo[]) page(pattern, 1, cursorCommand, count);
    }

    private void find(JSONObject rt, int type, String name) throws TibjmsAdminException {
        for (DestinationInfo d : destinations(rt, server.config(), type)) {
            if (d.getName().equals(name)) {
                return;
            }
        }
        throw new TibjmsAdminException((type == 1 ? "Queue '" : "Topic '") + name + "' not found");
    }

    private void purge(JSONObject counters) {
        for (String k : new String[] {"pending_count", "pending_size", "persistent_count", "persistent_size"}) {
            counters.put(k, 0L);
        }
    }

    public void purgeQueue(String name) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            find(rt, 1, name);
            purge(obj(obj(rt, "destinations"), "queue:" + name));
            server.save(rt);
        }
    }

    /** Purges a topic and its durables and subscriptions. */
    public void purgeTopic(String name) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            find(rt, 2, name);
            purge(obj(obj(rt, "destinations"), "topic:" + name));
            for (JSONObject d : list(rt.get("durables"))) {
                if (name.equals(d.get("topic"))) {
                    purge(d);
                }
            }
            for (JSONObject s : list(rt.get("subscriptions"))) {
                if (name.equals(s.get("topic"))) {
                    purge(s);
                }
            }
            server.save(rt);
        }
    }

    private void destroy(int type, String name) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            String kind = type == 1 ? "queue" : "topic";
            find(rt, type, name);
            obj(rt, "destinations").remove(kind + ":" + name);
            removeConfigured(kind + "s", name);
            server.save(rt);
        }
    }

    public void destroyQueue(String name) throws TibjmsAdminException {
        destroy(1, name);
    }

    public void destroyTopic(String name) throws TibjmsAdminException {
        destroy(2, name);
    }

    // ---- durables and subscriptions

    /** Configured durables, with the counters of the runtime ones, then durables that clients created. */
    private List<JSONObject> durables(JSONObject rt, JSONObject config) {
        List<JSONObject> runtime = list(rt.get("durables"));
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject c : list(config.get("durables"))) {
            JSONObject r = null;
            for (JSONObject d : runtime) {
                if (eq(d.get("name"), c.get("name")) && eq(d.get("clientid"), c.get("clientid"))) {
                    r = d;
                }
            }
            runtime.remove(r);
            JSONObject v = merged(c, r);
            v.put("static", true);
            result.add(v);
        }
        result.addAll(runtime);
        return result;
    }

    public DurableInfo[] getDurables() throws TibjmsAdminException {
        synchronized (server) {
            List<JSONObject> l = durables(rt(), server.config());
            DurableInfo[] a = new DurableInfo[l.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = new DurableInfo(l.get(i));
            }
            return a;
        }
    }

    /** @param clientId null for a durable without client id */
    public DurableInfo getDurable(String name, String clientId) throws TibjmsAdminException {
        for (DurableInfo d : getDurables()) {
            if (d.getDurableName().equals(name) && eq(d.getClientID(), clientId)) {
                return d;
            }
        }
        return null;
    }

    /** The runtime record of a durable, made when the durable has none yet. */
    @SuppressWarnings("unchecked")
    private JSONObject durable(JSONObject rt, String name, String clientId) throws TibjmsAdminException {
        boolean known = false;
        for (JSONObject d : durables(rt, server.config())) {
            known |= eq(d.get("name"), name) && eq(d.get("clientid"), clientId);
        }
        if (!known) {
            throw new TibjmsAdminException("Durable '" + name + "' not found");
        }
        for (JSONObject d : list(rt.get("durables"))) {
            if (eq(d.get("name"), name) && eq(d.get("clientid"), clientId)) {
                return d;
            }
        }
        JSONObject d = new JSONObject();
        d.put("name", name);
        d.put("clientid", clientId);
        arr(rt, "durables").add(d);
        return d;
    }

    public void purgeDurable(String name, String clientId) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            purge(durable(rt, name, clientId));
            server.save(rt);
        }
    }

    public void destroyDurable(String name, String clientId) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            arr(rt, "durables").remove(durable(rt, name, clientId));
            Iterator<?> it = arr(rt, "subscriptions").iterator();
            while (it.hasNext()) {
                JSONObject s = (JSONObject) it.next();
                if (name.equals(s.get("name")) && Boolean.TRUE.equals(s.get("durable"))) {
                    it.remove();
                }
            }
            JSONObject config = server.config();
            Iterator<?> ci = arr(config, "durables").iterator();
            while (ci.hasNext()) {
                JSONObject c = (JSONObject) ci.next();
                if (name.equals(c.get("name")) && eq(c.get("clientid"), clientId)) {
                    ci.remove();
                    if (autoSave) {
                        server.writeConfig(config.toJSONString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            server.save(rt);
        }
    }

    public SubscriptionInfo[] getSubscriptions() throws TibjmsAdminException {
        return getSubscriptions(0, null, null);
    }

    /** @param name null for any; @param topic null for any */
    public SubscriptionInfo[] getSubscriptions(int flags, String name, String topic) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            List<JSONObject> all = list(rt.get("subscriptions"));
            for (JSONObject d : durables(rt, server.config())) {
                JSONObject s = merged(d, null);
                s.put("durable", true);
                all.add(s);
            }
            List<SubscriptionInfo> l = new ArrayList<SubscriptionInfo>();
            for (JSONObject s : all) {
                if ((name == null || name.equals(s.get("name"))) && (topic == null || topic.equals(s.get("topic")))) {
                    l.add(new SubscriptionInfo(s));
                }
            }
            return l.isEmpty() ? null : l.toArray(new SubscriptionInfo[0]);
        }
    }

    // ---- connections, consumers, producers

    public ConnectionInfo[] getConnections(String userName, String hostName) throws TibjmsAdminException {
        synchronized (server) {
            List<JSONObject> all = list(rt().get("connections"));
            all.addAll(server.admins.values());
            List<ConnectionInfo> l = new ArrayList<ConnectionInfo>();
            for (JSONObject c : all) {
                if ((userName == null || userName.equals(c.get("user"))) && (hostName == null || hostName.equals(c.get("host")))) {
                    l.add(new ConnectionInfo(c));
                }
            }
            return l.isEmpty() ? null : l.toArray(new ConnectionInfo[0]);
        }
    }

    public ConnectionInfo[] getSystemConnections() throws TibjmsAdminException {
        List<JSONObject> l = list(rt().get("system_connections"));
        ConnectionInfo[] a = new ConnectionInfo[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = new ConnectionInfo(l.get(i));
        }
        return a;
    }

    /** Closes a client connection: its consumers and producers go, its durables go offline. */
    public void destroyConnection(long connectionId) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            if (server.admins.remove(connectionId) != null) {
                return;
            }
            boolean found = false;
            for (JSONObject c : list(rt.get("connections"))) {
                if (num(c, "id") == connectionId) {
                    arr(rt, "connections").remove(c);
                    found = true;
                }
            }
            if (!found) {
                throw new TibjmsAdminException("Connection " + connectionId + " not found");
            }
            for (String kind : new String[] {"consumers", "producers"}) {
                for (JSONObject c : list(rt.get(kind))) {
                    if (num(c, "connection_id") == connectionId) {
                        arr(rt, kind).remove(c);
                        for (JSONObject d : list(rt.get("durables"))) {
                            if (eq(d.get("consumer_id"), c.get("id"))) {
                                d.put("connected", false);
                                d.remove("user");
                            }
                        }
                    }
                }
            }
            server.save(rt);
        }
    }

    /** Client consumers or producers, and one for each admin connection. */
    private List<JSONObject> clients(JSONObject rt, String kind) {
        List<JSONObject> l = list(rt.get(kind));
        for (JSONObject a : server.admins.values()) {
            JSONObject c = new JSONObject();
            c.put("id", a.get("id"));
            c.put("connection_id", a.get("id"));
            c.put("session_id", 1L);
            c.put("user", a.get("user"));
            c.put("dest_type", 1L);
            c.put("destination", "$sys.admin");
            c.put("create_time", a.get("start_time"));
            l.add(c);
        }
        return l;
    }

    private static boolean matches(JSONObject c, Long connectionId, String user, DestinationInfo dest) {
        return (connectionId == null || num(c, "connection_id") == connectionId)
            && (user == null || user.equals(c.get("user")))
            && (dest == null || (dest.getName().equals(c.get("destination"))
                                 && num(c, "dest_type") == (dest instanceof QueueInfo ? 1 : 2)));
    }

    public ConsumerInfo getConsumer(long consumerId) throws TibjmsAdminException {
        synchronized (server) {
            for (JSONObject c : clients(rt(), "consumers")) {
                if (num(c, "id") == consumerId) {
                    return new ConsumerInfo(c);
                }
            }
            return null;
        }
    }

    /** @param flags 2 to include statistics, when the server keeps them */
    public ConsumerInfo[] getConsumers(Long connectionId, String user, DestinationInfo destination, boolean durable,
                                       int flags) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            boolean statistics = flags == 2 && statisticsEnabled(rt);
            List<ConsumerInfo> l = new ArrayList<ConsumerInfo>();
            for (JSONObject c : clients(rt, "consumers")) {
                if (matches(c, connectionId, user, destination)) {
                    if (!statistics) {
                        c.remove("statistics");
                        c.remove("detailed");
                    }
                    l.add(new ConsumerInfo(c));
                }
            }
            return l.isEmpty() ? null : l.toArray(new ConsumerInfo[0]);
        }
    }

    public ProducerInfo[] getProducersStatistics(Long connectionId, String user, DestinationInfo destination)
            throws TibjmsAdminException {
        synchronized (server) {
            List<ProducerInfo> l = new ArrayList<ProducerInfo>();
            for (JSONObject p : clients(rt(), "producers")) {
                if (matches(p, connectionId, user, destination)) {
                    l.add(new ProducerInfo(p));
                }
            }
            return l.isEmpty() ? null : l.toArray(new ProducerInfo[0]);
        }
    }

    // ---- routes, channels, transports, RV certified messaging

    private List<JSONObject> configured(String section, String key, String runtimeSection) throws TibjmsAdminException {
        JSONObject rt = rt();
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject c : list(server.config().get(section))) {
            JSONObject v = merged(c, (JSONObject) obj(rt, runtimeSection).get(c.get(key)));
            v.put("configured", true);
            l.add(v);
        }
        return l;
    }

    public RouteInfo[] getRoutes() throws TibjmsAdminException {
        synchronized (server) {
            List<RouteInfo> l = new ArrayList<RouteInfo>();
            for (JSONObject r : configured("routes", "name", "routes")) {
                r.remove("in");
                r.remove("out");
                l.add(new RouteInfo(r));
            }
            return l.toArray(new RouteInfo[0]);
        }
    }

    public RouteInfo getRoute(String name) throws TibjmsAdminException {
        for (RouteInfo r : getRoutes()) {
            if (r.getName().equals(name)) {
                return r;
            }
        }
        return null;
    }

    public RouteInfo getRouteStatistics(String name) throws TibjmsAdminException {
        synchronized (server) {
            for (JSONObject r : configured("routes", "name", "routes")) {
                if (name.equals(r.get("name"))) {
                    return statisticsEnabled(rt()) ? new RouteInfo(r) : null;
                }
            }
            return null;
        }
    }

    public void destroyRoute(String name) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            if (!removeConfigured("routes", name)) {
                throw new TibjmsAdminException("Route '" + name + "' not found");
            }
            obj(rt, "routes").remove(name);
            server.save(rt);
        }
    }

    public ChannelInfo[] getChannels() throws TibjmsAdminException {
        synchronized (server) {
            boolean multicast = Boolean.TRUE.equals(obj(server.config(), "tibemsd").get("multicast"));
            List<ChannelInfo> l = new ArrayList<ChannelInfo>();
            for (JSONObject c : configured("channels", "channel", "channels")) {
                c.put("active", multicast);
                l.add(new ChannelInfo(c));
            }
            return l.toArray(new ChannelInfo[0]);
        }
    }

    public ChannelInfo getChannel(String name) throws TibjmsAdminException {
        for (ChannelInfo c : getChannels()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    public ChannelInfo getChannelStatistics(String name) throws TibjmsAdminException {
        ChannelInfo c = getChannel(name);
        return c != null && statisticsEnabled(rt()) ? c : null;
    }

    public TransportInfo[] getTransports() throws TibjmsAdminException {
        synchronized (server) {
            List<JSONObject> l = list(server.config().get("transports"));
            TransportInfo[] a = new TransportInfo[l.size()];
            for (int i = 0; i < a.length; i++) {
                JSONObject t = merged(l.get(i), null);
                t.put("type_code", "tibrvcm".equals(t.get("type")) ? 2L : 1L);
                a[i] = new TransportInfo(t);
            }
            return a;
        }
    }

    public CMListenerInfo[] getCMListeners() throws TibjmsAdminException {
        synchronized (server) {
            List<JSONObject> l = list(server.config().get("tibrvcm"));
            CMListenerInfo[] a = new CMListenerInfo[l.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = new CMListenerInfo(l.get(i));
            }
            return a.length == 0 ? null : a;
        }
    }

    /** @param subject null for all subjects */
    public CMLedgerSubjectInfo[] getCMLedger(String transport, String subject) throws TibjmsAdminException {
        synchronized (server) {
            List<CMLedgerSubjectInfo> l = new ArrayList<CMLedgerSubjectInfo>();
            for (JSONObject s : list(obj(rt(), "cm_ledger").get(transport))) {
                if (subject == null || subject.equals(s.get("subject"))) {
                    l.add(new CMLedgerSubjectInfo(s));
                }
            }
            return l.isEmpty() ? null : l.toArray(new CMLedgerSubjectInfo[0]);
        }
    }

    // ---- transactions

    public TransactionInfo[] getTransactions() throws TibjmsAdminException {
        List<JSONObject> l = list(rt().get("transactions"));
        TransactionInfo[] a = new TransactionInfo[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = new TransactionInfo(l.get(i));
        }
        return a;
    }

    /** Ends a transaction; a commit adds the messages it holds to their destination. */
    private void end(TransactionInfo transaction, boolean commit) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            for (JSONObject t : list(rt.get("transactions"))) {
                if (new TransactionInfo(t).toString().equals(transaction.toString())) {
                    arr(rt, "transactions").remove(t);
                    if (commit && t.get("destination") != null) {
                        JSONObject d = obj(obj(rt, "destinations"), t.get("destination").toString());
                        d.put("pending_count", num(d, "pending_count") + num(t, "pending_count"));
                        d.put("pending_size", num(d, "pending_size") + num(t, "pending_size"));
                    }
                    server.save(rt);
                    return;
                }
            }
            throw new TibjmsAdminException("Transaction " + transaction + " not found");
        }
    }

    public void commitTransaction(TransactionInfo transaction) throws TibjmsAdminException {
        end(transaction, true);
    }

    public void rollbackTransaction(TransactionInfo transaction) throws TibjmsAdminException {
        end(transaction, false);
    }

    // ---- stores

    public String[] getStores() throws TibjmsAdminException {
        synchronized (server) {
            rt();
            List<JSONObject> l = list(server.config().get("stores"));
            String[] a = new String[l.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = String.valueOf(l.get(i).get("name"));
            }
            return a;
        }
    }

    private JSONObject store(JSONObject rt, String name) throws TibjmsAdminException {
        for (JSONObject s : list(server.config().get("stores"))) {
            if (name.equals(s.get("name"))) {
                return s;
            }
        }
        throw new TibjmsAdminException("Store '" + name + "' not found");
    }

    public StoreInfo getStoreInfo(String name) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            JSONObject s = merged(store(rt, name), (JSONObject) obj(rt, "stores").get(name));
            Object type = s.get("type");
            return "mstore".equals(type) ? new MStoreInfo(s) : "dbstore".equals(type) ? new DbStoreInfo(s) : new FileStoreInfo(s);
        }
    }

    /** Compacts a file store or mstore: its free space is given back. @return false when it takes longer than the timeout */
    public boolean compact(String name, long timeoutSeconds) throws TibjmsAdminException {
        synchronized (server) {
            JSONObject rt = rt();
            if ("dbstore".equals(store(rt, name).get("type"))) {
                throw new TibjmsAdminException("Store '" + name + "' cannot be compacted");
            }
            JSONObject s = obj(obj(rt, "stores"), name);
            if (num(s, "compact_seconds") > timeoutSeconds) {
                return false;
            }
            s.put("size", num(s, "in_use"));
            s.put("not_in_use", 0L);
            server.save(rt);
            return true;
        }
    }
}
