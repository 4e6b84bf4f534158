/*
 * Calls the EMSCA REST API over HttpURLConnection. Every request goes through send, which attaches
 * cookies from the shared CookieManager, writes an optional body, records the status, the Location
 * header and any new cookies, and reads the whole body. call wraps send and turns any status
 * outside 200–299 into HTTPException. login spots a redirect to the login page and posts a form
 * login, so later requests carry the session cookie. With security on, login must run first:
 * redirects are never followed, and call treats a redirect as a failure.
 */
package com.tibco.messaging.emsca.internal.client;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.util.StreamUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.ws.http.HTTPException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The tool's client of the EMSCA REST API. With security on, it logs in with a form login and keeps the session
 * cookies. An HTTP error status is thrown as an {@link HTTPException}; any 2xx answer is a success.
 */
public class EmscaClient {
    private final String url;
    private final String user;
    private final String password;
    private final String certPassword;
    /**
     * Keeps session cookies across requests. ACCEPT_ALL stores every cookie the server sets, and a
     * null store makes CookieManager use its in-memory default.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /** An answer: status, where it redirects to, and its body. */
    static class Answer {
        int status;
        String location;
        byte[] body;

        /**
         * Decodes the body as UTF-8.
         */
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JSONObject json() {
            // JSONValue.parse returns null for unparseable text. The cast throws
            // ClassCastException when the body is a JSON array or another non-object value.
            return (JSONObject) JSONValue.parse(text());
        }
    }

    public EmscaClient(String url, String user, String password, String certPassword) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.user = user;
        this.password = password;
        this.certPassword = certPassword;
    }

    /** From the properties emsca.url, emsca.user.name, emsca.user.password and emsca.cert.password. */
    public static EmscaClient createClientFrom(Properties props) {
        // Only the URL has a default. A missing user or password stays null, and login sends it as
        // an empty string.
        return new EmscaClient(props.getProperty("emsca.url", "http://localhost:8080"), props.getProperty("emsca.user.name"),
                props.getProperty("emsca.user.password"), props.getProperty("emsca.cert.password"));
    }

    /** A path segment, percent-encoded. */
    static String segment(String s) {
        try {
            // URLEncoder encodes for forms, turning a space into '+'. Replacing that with %20
            // gives a path segment, so "my server" becomes "my%20server". A literal '+' is already
            // %2B, so only spaces are affected.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    Answer send(String method, String path, byte[] body, String contentType) throws IOException {
        URI uri = URI.create(url + path);
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so login can see the 3xx and its Location header itself.
        c.setInstanceFollowRedirects(false);
        // CookieManager.get returns headers such as "Cookie" mapped to their values for this URI.
        // Each value is added as its own request header.
        for (Map.Entry<String, List<String>> e : cookies.get(uri, Collections.<String, List<String>>emptyMap()).entrySet()) {
            for (String v : e.getValue()) {
                c.addRequestProperty(e.getKey(), v);
            }
        }
        // Only requests with a body set doOutput and Content-Type. Every GET, DELETE and bodiless
        // POST here passes null.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        Answer a = new Answer();
        // getResponseCode sends the request and waits for the answer, so any body must already be
        // written above.
        a.status = c.getResponseCode();
        a.location = c.getHeaderField("Location");
        // Storing the response headers picks up any Set-Cookie, such as the session cookie issued
        // after the form login.
        cookies.put(uri, c.getHeaderFields());
        // For status 400 and above, getInputStream throws, so the error stream is read instead.
        // That stream can be null, which leaves the body as an empty array.
        InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] bytes = new byte[0];
        if (in != null) {
            bytes = StreamUtilities.readFully(in);
            in.close();
        }
        a.body = bytes;
        return a;
    }

    /** A request whose answer must be a success. */
    Answer call(String method, String path, byte[] body) throws IOException {
        Answer a = send(method, path, body, "application/json; charset=UTF-8");
        // Only 200–299 pass. A redirect to the login page before login also throws, with status
        // 302 for example.
        if (a.status < 200 || a.status > 299) {
            throw new HTTPException(a.status);
        }
        return a;
    }

    private static boolean toLogin(Answer a) {
        return a.status / 100 == 3 && a.location != null && a.location.contains("/login.html");
    }

    /** Logs in when the server asks for it. @return whether the servers can be listed */
    public boolean login() throws IOException {
        // Listing the servers is the probe. Without security it already returns 200 and no login
        // is posted.
        Answer a = send("GET", "/servers/", null, null);
        if (toLogin(a)) {
            StringBuilder form = new StringBuilder();
            // Form fields of the servlet form login. Null credentials are sent empty, and
            // cert_pass is added only when it is set.
            form.append("j_username=").append(URLEncoder.encode(user == null ? "" : user, "UTF-8"));
            form.append("&j_password=").append(URLEncoder.encode(password == null ? "" : password, "UTF-8"));
            if (certPassword != null) {
                form.append("&cert_pass=").append(URLEncoder.encode(certPassword, "UTF-8"));
            }
            Answer login = send("POST", "/j_security_check", form.toString().getBytes(StandardCharsets.UTF_8),
                    "application/x-www-form-urlencoded");
            // A redirect to /loginError.html means the login was rejected. Otherwise the list is
            // requested again, and a status of 200 decides success.
            if (login.location != null && login.location.contains("/loginError.html")) {
                return false;
            }
            a = send("GET", "/servers/", null, null);
        }
        return a.status == 200;
    }

    public JSONObject getServers() throws IOException {
        return call("GET", "/servers/", null).json();
    }

    /** @param serverUrl protocol://host:port, or a list of them */
    public boolean addConfiguration(String name, String serverUrl) throws IOException {
        String protocol = null;
        String host = serverUrl;
        int sep = serverUrl.indexOf("://");
        if (sep > 0 && serverUrl.indexOf(',') < 0 && serverUrl.indexOf('|') < 0) {
            protocol = serverUrl.substring(0, sep);
            host = serverUrl.substring(sep + 3);
        }
        // For the example above the query is ?protocol=tcp&host=host%3A7222, since URLEncoder
        // encodes ':' as %3A.
        String query = "?" + (protocol == null ? "" : "protocol=" + URLEncoder.encode(protocol, "UTF-8") + "&")
                + "host=" + URLEncoder.encode(host, "UTF-8");
        call("POST", "/servers/" + segment(name) + "/" + query, null);
        // These methods return true on success and report any failure as HTTPException from call,
        // so a false return never happens.
        return true;
    }

    public boolean deleteConfiguration(String name) throws IOException {
        call("DELETE", "/servers/" + segment(name) + "/", null);
        return true;
    }

    public boolean duplicateServer(String name, String newName) throws IOException {
        call("POST", "/servers/" + segment(name) + "/?duplicate=" + URLEncoder.encode(newName, "UTF-8"), null);
        return true;
    }

    public boolean refresh(String name) throws IOException {
        call("POST", "/servers/" + segment(name) + "/?refresh", null);
        return true;
    }

    /** The configuration: the caller's locked copy when the caller holds the lock. */
    public EmsServerModel getWorkingCopy(String name) throws IOException {
        // The model is built from the raw JSON bytes and the name. Which copy comes back depends
        // on whether the caller holds the lock on the server.
        return new EmsServerModel(call("GET", "/servers/" + segment(name) + "/", null).body, name);
    }

    public boolean putWorkingCopy(EmsServerModel model) throws IOException {
        call("PUT", "/servers/" + segment(model.getServerName()) + "/", model.toByteArray());
        return true;
    }

    public boolean lock(String name) throws IOException {
        call("POST", "/locks/" + segment(name) + "/", null);
        return true;
    }

    public boolean takeLock(String name) throws IOException {
        call("POST", "/locks/" + segment(name) + "/?take", null);
        return true;
    }

    public boolean breakLock(String name) throws IOException {
        call("POST", "/locks/" + segment(name) + "/?break", null);
        return true;
    }

    public boolean unlock(String name) throws IOException {
        call("DELETE", "/locks/" + segment(name) + "/", null);
        return true;
    }

    /** Releases the caller's locks. */
    public boolean unlockAll() throws IOException {
        call("DELETE", "/locks/", null);
        return true;
    }

    /** @return the lock's owner and whether it is the caller; null when not locked */
    private JSONObject lockInfo(String name) throws IOException {
        // Uses send rather than call, because a 404 here means "not locked" instead of an error;
        // any other status except 200 still throws.
        Answer a = send("GET", "/locks/" + segment(name) + "/", null, null);
        if (a.status == 404) {
            return null;
        }
        if (a.status != 200) {
            throw new HTTPException(a.status);
        }
        return a.json();
    }

    /** @return the lock's owner; null when not locked */
    public String getLockOwner(String name) throws IOException {
        JSONObject lock = lockInfo(name);
        // lockowner is read as a String, and a missing field also gives null.
        return lock == null ? null : (String) lock.get("lockowner");
    }

    /** @return whether the caller holds the lock */
    public boolean myLock(String name) throws IOException {
        JSONObject lock = lockInfo(name);
        // Boolean.TRUE.equals treats a missing or non-boolean mylock as false.
        return lock != null && Boolean.TRUE.equals(lock.get("mylock"));
    }

    public boolean deploy(String deployment) throws IOException {
        call("POST", "/deployments/" + segment(deployment) + "/", null);
        return true;
    }

    public boolean redeploy(String deployment) throws IOException {
        call("POST", "/deployments/" + segment(deployment) + "/?redeploy", null);
        return true;
    }

    public boolean deleteDeployment(String deployment) throws IOException {
        call("DELETE", "/deployments/" + segment(deployment) + "/", null);
        return true;
    }

    /** @param max the deployments to keep; -1 for no limit */
    public boolean pruneDeployments(boolean failedOnly, int max) throws IOException {
        // For example, failedOnly true and max 5 give /deployments/?failed&maxDeployments=5.
        call("DELETE", "/deployments/?" + (failedOnly ? "failed&" : "") + "maxDeployments=" + max, null);
        return true;
    }

    /** @param serverName null for all deployments; else those that deployed to this server */
    @SuppressWarnings("unchecked")
    public JSONObject getDeploymentHistory(String serverName) throws IOException {
        // The history list gives only names here, so filtering fetches each deployment's record,
        // costing one extra request per deployment.
        JSONObject history = call("GET", "/deployments/", null).json();
        if (serverName != null) {
            JSONArray kept = new JSONArray();
            for (Object o : (JSONArray) history.get("deployments")) {
                JSONObject d = (JSONObject) o;
                JSONObject record = call("GET", "/deployments/" + segment((String) d.get("name")) + "/", null).json();
                Object log = record.get("deployment_log");
                // A missing or non-array deployment_log counts as empty, so that deployment is
                // left out.
                for (Object entry : log instanceof JSONArray ? (JSONArray) log : new JSONArray()) {
                    if (entry instanceof JSONObject && serverName.equals(((JSONObject) entry).get("name"))) {
                        // break keeps a deployment from being added twice when several of its log
                        // entries name the server.
                        kept.add(d);
                        break;
                    }
                }
            }
            // The filtered array replaces "deployments" in the returned object, and the object's
            // other keys stay as the server sent them.
            history.put("deployments", kept);
        }
        return history;
    }

    /**
     * @param deployment null for the active deployment
     * @return the deployment's record; without a name {"active_workflow": the active one}, or a message when none runs
     */
    @SuppressWarnings("unchecked")
    public JSONObject getDeploymentStatus(String deployment) throws IOException {
        if (deployment != null) {
            return call("GET", "/deployments/" + segment(deployment) + "/", null).json();
        }
        // The ?active query lists the running deployments, and only the first is reported. A
        // missing or empty list gives the message instead.
        JSONArray active = (JSONArray) call("GET", "/deployments/?active", null).json().get("deployments");
        JSONObject status = new JSONObject();
        if (active == null || active.isEmpty()) {
            status.put("message", "No active deployment.");
        } else {
            status.put("active_workflow", active.get(0));
        }
        return status;
    }

    public String getDeploymentLog(String deployment, String serverName) throws IOException {
        // The server name is encoded as the last path segment, with no trailing slash, and the log
        // comes back as plain text.
        return call("GET", "/deployments/" + segment(deployment) + "/logs/" + segment(serverName), null).text();
    }

    /** The validation report of a configuration, as JSON. */
    public byte[] getValidation(String name) throws IOException {
        // Returned as raw bytes, without parsing.
        return call("GET", "/validations/" + segment(name) + "/", null).body;
    }

    public boolean shutdown() throws IOException {
        // Unlike the other requests, this path is /emsca/shutdown rather than one of the resource
        // collections.
        call("POST", "/emsca/shutdown", null);
        return true;
    }
}
