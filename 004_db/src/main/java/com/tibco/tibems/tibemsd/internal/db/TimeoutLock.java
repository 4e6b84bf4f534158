/*
 * Keeps a single database row (an HBLock with id 1) as an expiring lock that records the holding
 * server's instance name, its JDBC URL and a last-update time read from the database clock. lock()
 * takes the row with an UPGRADE read and refuses only while a different holder's timestamp is
 * still within the timeout; refresh() renews the timestamp for the holder, and unlock() deletes
 * the row for the holder. deleteLock() and stealLock() ignore ownership. Every operation opens its
 * own Session and transaction and closes the session in a finally block, so no Hibernate state is
 * carried between calls.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;

public class TimeoutLock
{
    final SessionFactory sf;
    final String instanceName;
    final long timeout;
    final String jdbcURL;
    /**
     * SQL that selects the database's current timestamp; it comes from the configured dialect so
     * now() reads the database clock rather than the local one.
     */
    final String selectNow;

    public TimeoutLock(SessionFactory sf, String instanceName, long timeout, Configuration cfg) 
    {
        this.sf = sf;
        this.instanceName = instanceName;
        this.timeout = timeout;
        // jdbcURL is stored with the lock to identify its holder
        this.jdbcURL = cfg.getProperty("hibernate.connection.url");
        Dialect dialect = Dialect.getDialect(cfg.getProperties());
        selectNow = dialect.getCurrentTimestampSelectString();
    }

    /**
     * Throws unless the stored row names this instance and this JDBC URL; a missing row also
     * fails, because haveLock treats null as not held.
     */
    public void assertLock(Session session) throws EMSDataStoreLockException
    {
	HBLock lock = externalState(session);
	if (!haveLock(lock)) {
	    throw new EMSDataStoreLockException("ERROR: lock not held by this server");
	}
    }

    /**
     * Ownership needs both fields to match, so the same instance name reached through a different
     * JDBC URL counts as another holder.
     */
    private boolean haveLock(HBLock lock)
    {
	if (lock == null) {
	    return false;
	} else 
           if (lock.getServer_id().equals(instanceName) && 
               lock.getJDBCURL().equals(jdbcURL)) {
	    return true;
	}
	return false;
    }

    // try and select the persisted lock object
    // this will return null if no lock row exists
    private HBLock externalState(Session session)
    {
        // read with an explicit lock mode
        return (HBLock) session.get(HBLock.class, Long.valueOf(1L), LockMode.READ);
    }

    /**
     * Runs the dialect's timestamp query on a separate stateless session, so all holders compare
     * times from one clock; any SQLException becomes a lock exception and the session is always
     * closed.
     */
    private Date now() throws EMSDataStoreLockException {
        StatelessSession s = sf.openStatelessSession();
        try {
            final PreparedStatement ps = s.connection().prepareStatement(selectNow);
            try {
                final ResultSet rs = ps.executeQuery();
                rs.next();
                return rs.getTimestamp(1);
            } finally {
                ps.close();
            }
        } catch(SQLException e) {
            throw new EMSDataStoreLockException("Unable to fetch current time from server: "+e.toString());
        } finally {
            s.close();
        }
    }

    /**
     * Timeout and difference are both in milliseconds; with timeout 30000, now at 100000 and last
     * update at 75000, the gap is 25000, so the lock is still current, while a last update at
     * 60000 would make it stale.
     */
    private boolean isCurrent(Date now, Date last_update) {
        return (now.getTime() - last_update.getTime()) <= this.timeout;
    }

    /**
     * Acquires or re-takes the lock; the time is read before the row is locked, and an exception
     * skips the commit while the finally block still closes the session.
     */
    public void lock() throws EMSDataStoreLockException
    {
	Session session = sf.openSession();
	try {
	    Transaction txn = session.beginTransaction();

            final Date now = now();

	    // read for update: a second server taking the lock waits for this one
	    HBLock lock = (HBLock) session.get(HBLock.class, Long.valueOf(1L), LockMode.UPGRADE);
	    // A missing row is created with id 1; a row held by someone else is refused only while it
	    // is current, so a stale lock, or one already held by this server, falls through and is
	    // overwritten.
	    if (lock == null) {
		lock = new HBLock();
		lock.setId(1L);
            } else if (!haveLock(lock) && isCurrent(now, lock.getLast_update())) {
                throw new EMSDataStoreLockException("Lock already held by "+lock.getServer_id());
            }

	    lock.setServer_id(instanceName);
	    lock.setJDBCURL(jdbcURL);
	    
	    lock.setLast_update(now);

	    // For a new row this schedules the insert; for a loaded row the changes are flushed at
	    // commit anyway.
	    session.persist(lock);
	    txn.commit();
	} finally {
	    session.close();
	}
    }

    /**
     * Renews the holder's timestamp; a lock that has already gone stale is still renewed, with
     * only a warning printed.
     */
    public void refresh() throws EMSDataStoreLockException
    {
	Session session = sf.openSession();

	try {
	    Transaction txn = session.beginTransaction();

	    HBLock lock = externalState(session);
	    if (!haveLock(lock)) {
		throw new EMSDataStoreLockException("Cannot refresh when not locked");
	    }

            final Date now = now();
	    if (!isCurrent(now, lock.getLast_update())) {
		System.out.println("WARNING: owned lock not current, refreshing");
	    }

	    // update lock ts
	    lock.setLast_update(now);

	    // The row is managed by the session, so the changed timestamp is written by the flush at
	    // commit without an explicit save.
	    txn.commit();
	} finally {
	    session.close();
	}
    }

    /**
     * Only the holder may remove the row; if it is held elsewhere or absent, the method throws
     * before anything is deleted.
     */
    public void unlock() throws EMSDataStoreException
    {
	Session session = sf.openSession();
	try {
	    Transaction txn = session.beginTransaction();

	    HBLock lock = externalState(session);
	    if (!haveLock(lock)) {
		throw new EMSDataStoreLockException("Cannot unlock when not locked");
	    }

            session.delete(lock);
	    txn.commit();
	} finally {
	    session.close();
	}
    }

    /**
     * Removes the row whoever holds it, and does nothing when no row exists.
     */
    public void deleteLock()
    {
	Session session = sf.openSession();
	try {
	    Transaction txn = session.beginTransaction();

	    HBLock lock = externalState(session);
	    if (lock != null) {
		session.delete(lock);
	    }
	    txn.commit();
	} finally {
	    session.close();
	}
    }

    /**
     * Takes the lock regardless of current holder or freshness, creating the row when absent.
     */
    public void stealLock() throws EMSDataStoreLockException
    {
	Session session = sf.openSession();

	try {
	    Transaction txn = session.beginTransaction();
	    HBLock lock = externalState(session);

	    if (lock == null) {
		lock = new HBLock();
		lock.setId(1L);
	    }

	    lock.setServer_id(instanceName);
	    lock.setJDBCURL(jdbcURL);

	    lock.setLast_update(now());
	    session.persist(lock);
	    txn.commit();
	} finally {
	    session.close();
	}
    }
}
