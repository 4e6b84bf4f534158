/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import org.json.simple.JSONObject;

/** A client or admin connection. */
public class ConnectionInfo extends Rec {

    ConnectionInfo(JSONObject m) {
        super(m);
    }

    public long getID() {
        return l("id");
    }

    public String getType() {
        return m.containsKey("type") ? s("type") : "Generic";
    }

    public String getHost() {
        return s("host");
    }

    public String getAddress() {
        return s("address");
    }

    public int getPort() {
        return i("port");
    }

    public String getClientID() {
        return s("client_id");
    }

    public String getUserName() {
        return s("user");
    }

    public String getURL() {
        return s("url");
    }

    public int getSessionCount() {
        return i("session_count");
    }

    public int getConsumerCount() {
        return i("consumer_count");
    }

    public int getProducerCount() {
        return i("producer_count");
    }

    public long getUpTime() {
        return has("start_time") ? System.currentTimeMillis() - l("start_time") : 0;
    }

    public VersionInfo getVersionInfo() {
        return new VersionInfo(m.containsKey("version") ? s("version") : VersionInfo.SERVER_VERSION);
    }

    public long getUncommittedCount() {
        return l("uncommitted_count");
    }

    public long getUncommittedSize() {
        return l("uncommitted_size");
    }

    /** @return C, J, # (.NET) or &lt;unknown&gt; */
    public String getClientType() {
        return m.containsKey("client_type") ? s("client_type") : "J";
    }

    public boolean isXA() {
        return b("xa");
    }

    public boolean isFT() {
        return b("ft");
    }

    public boolean isAdmin() {
        return b("admin");
    }

    public String getSSLType() {
        return s("ssl_type");
    }

    public boolean isStarted() {
        return !m.containsKey("started") || b("started");
    }
}
