/*
 * Pairs a Hibernate Transaction with its Session and turns any failure to commit or roll back into
 * a HibernateException.
 */
package com.tibco.tibems.tibemsd.internal.db;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * @exclude
 */
class DBTransaction {
	
    Transaction				m_txn = null;
    Session					m_sess = null;
    boolean					m_dbTxnSessionHasInterceptor = false;

	DBTransaction(Transaction txn, Session sess) {
		m_txn = txn;
		m_sess = sess;
	}

	void setSession(Session s) {
		m_sess = s;
	}

	/**
	 * Commit this transaction to the database.
	 */
    void commitTransaction() {
            // An inactive transaction is also treated as an error; that exception is caught below
            // and rethrown with the prefix failed to commit. A call after clearTransaction fails
            // the same way, because m_txn is then null.
            try {
            	Transaction txn = m_txn;
                if (txn.isActive())
                    txn.commit();
                else
                    throw new HibernateException("commit on inActive transaction");
            } catch(Exception e) {
                throw new HibernateException("failed to commit: "+e.getMessage());
            }
    }

    void rollbackTransaction() {
            try {
            	Transaction txn = m_txn;
                if (txn.isActive())
                    txn.rollback();
                else
                    throw new HibernateException("rollaback on inActive transaction");
            } catch(Exception e) {
                throw new HibernateException("failed to rollback: "+e.getMessage());
            }
    }

    /**
     * Drops only the transaction; the session stays set, and setTransaction can attach a new one.
     */
    void clearTransaction() {
    	m_txn = null;
    }

    void setTransaction(Transaction txn) {
    	m_txn = txn;
    }
}
