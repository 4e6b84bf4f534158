package com.tibco.tibems.tibemsd.internal.db;

import java.util.Date;

/**
 * The single heartbeat lock row (id 1): which server holds the store, through which JDBC URL,
 * and when it last refreshed the lock (database time).
 */
public class HBLock {

    private long m_id;
    private String m_serverId;
    private String m_jdbcURL;
    private Date m_lastUpdate;

    public long getId() {
        return m_id;
    }

    public void setId(long id) {
        m_id = id;
    }

    public String getServer_id() {
        return m_serverId;
    }

    public void setServer_id(String serverId) {
        m_serverId = serverId;
    }

    public String getJDBCURL() {
        return m_jdbcURL;
    }

    public void setJDBCURL(String jdbcURL) {
        m_jdbcURL = jdbcURL;
    }

    public Date getLast_update() {
        return m_lastUpdate;
    }

    public void setLast_update(Date lastUpdate) {
        m_lastUpdate = lastUpdate;
    }
}
