/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: the state of the
 * stand-in message servers that TibjmsAdmin administers.
 */
package com.tibco.tibjms.admin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.tibco.tibjms.TibjmsxURL;

/**
 * A message server that the stand-in serves: the folder &lt;root&gt;/&lt;host&gt;_&lt;port&gt;, the root being named by
 * the system property {@value #ROOT}. The folder holds the configuration, tibemsd.json, exactly as last deployed,
 * and runtime.json, what clients created (connections, consumers, producers, pending messages, transactions, ...)
 * and the server's runtime settings. A server exists only while its folder does.
 */
class ServerStore {
    static final String ROOT = "ems.standin.root";
    private static final Pattern FULL_URL = Pattern.compile("(\\w+)://(.*):(\\d+)");
    private static final Map<String, ServerStore> servers = new HashMap<String, ServerStore>();

    final File dir;
    final String url;
    /** open admin connections by id: the connection records */
    final Map<Long, JSONObject> admins = new LinkedHashMap<Long, JSONObject>();

    private ServerStore(File dir, String url) {
        this.dir = dir;
        this.url = url;
    }

    /** @return the server at the URL, or null when there is none */
    static synchronized ServerStore find(String url) throws TibjmsAdminException {
        String full;
        try {
            full = TibjmsxURL.parse(url).getFullURL();
        } catch (Exception e) {
            throw new TibjmsAdminException("Invalid URL '" + url + "': " + e.getMessage());
        }
        String root = System.getProperty(ROOT);
        Matcher m = FULL_URL.matcher(full);
        if (root == null || !m.matches()) {
            return null;
        }
        String host = m.group(2).equals("127.0.0.1") ? "localhost" : m.group(2);
        File dir = new File(root, host + "_" + m.group(3));
        if (!dir.isDirectory()) {
            return null;
        }
        String key = dir.getAbsolutePath();
        ServerStore s = servers.get(key);
        if (s == null) {
            s = new ServerStore(dir, full);
            servers.put(key, s);
        }
        return s;
    }

    static JSONObject parse(byte[] data) throws TibjmsAdminException {
        try {
            Object o = new JSONParser().parse(new String(data, StandardCharsets.UTF_8));
            if (o instanceof JSONObject) {
                return (JSONObject) o;
            }
        } catch (ParseException e) {
            throw new TibjmsAdminException("Invalid JSON configuration: " + e);
        }
        throw new TibjmsAdminException("Invalid JSON configuration: not an object");
    }

    JSONObject runtime() throws TibjmsAdminException {
        File f = new File(dir, "runtime.json");
        return f.exists() ? parse(read(f)) : new JSONObject();
    }

    void save(JSONObject runtime) throws TibjmsAdminException {
        write(new File(dir, "runtime.json"), runtime.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The configuration document; a new server gets one that names it and its listen. */
    byte[] configBytes() throws TibjmsAdminException {
        File f = new File(dir, "tibemsd.json");
        if (!f.exists()) {
            if (new File(dir, "tibemsd.conf").exists()) {
                throw new TibjmsAdminException("Server configuration format used does not support this action");
            }
            JSONObject tibemsd = new JSONObject();
            tibemsd.put("server", dir.getName());
            JSONObject listen = new JSONObject();
            listen.put("url", url);
            JSONArray listens = new JSONArray();
            listens.add(listen);
            tibemsd.put("primary_listens", listens);
            JSONObject conf = new JSONObject();
            conf.put("model_version", "1.0");
            conf.put("tibemsd", tibemsd);
            write(f, conf.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        return read(f);
    }

    JSONObject config() throws TibjmsAdminException {
        return parse(configBytes());
    }

    void writeConfig(byte[] data) throws TibjmsAdminException {
        write(new File(dir, "tibemsd.json"), data);
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(File f) throws TibjmsAdminException {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new TibjmsAdminException("Cannot read " + f + ": " + e);
        }
    }

    private static void write(File f, byte[] data) throws TibjmsAdminException {
        try {
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new TibjmsAdminException("Cannot write " + f + ": " + e);
        }
    }
}
