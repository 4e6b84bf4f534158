/*
 * Hooks into c3p0's pooled connection lifecycle. Each newly acquired connection gets
 * read-committed isolation, and each destroyed one gets a final commit attempt.
 */
package com.tibco.tibems.tibemsd.internal.db;

import com.mchange.v2.c3p0.ConnectionCustomizer;
import com.tibco.tibems.tibemsd.internal.Tibemsd;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Customize the c3p0 connections: set read-committed isolation,
 * and optionally count the open connections.
 */
public class DataStoreConnectionCustomizer implements ConnectionCustomizer 
{
	/**
	 * Shared by all instances and changed only when debug is on, so the printed count covers the
	 * whole pool.
	 */
	private static final AtomicInteger connections = new AtomicInteger(0);
	
	/**
	 * Read once when the class loads; setting the property later has no effect.
	 */
	private static boolean debug = "true".equalsIgnoreCase(Tibemsd.getProperty("ems.dbstore.debug.connections")); 

	public void onAcquire(java.sql.Connection c, String parentDataSourceIdentityToken) throws Exception {
		if (debug) {
			int count = connections.incrementAndGet();
			System.out.format("Connections: %d%n", count);
		}
		c.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
	}

	@Override
	public void onCheckIn(java.sql.Connection c, String parentDataSourceIdentityToken) throws Exception {
	}

	@Override
	public void onCheckOut(java.sql.Connection c, String parentDataSourceIdentityToken) throws Exception {
		
	}
	@Override
	public void onDestroy(java.sql.Connection c, String parentDataSourceIdentityToken) throws Exception {
		if (debug) {
			int count = connections.decrementAndGet();
			System.out.format("Connections: %d%n", count);
		}
		try {
			c.commit();
		}
		catch (SQLException e) {
			// may be auto commit, or may be transacted, ignore
		}
	}
}
