/*
 * Keeps, per Hibernate transaction, a list of buffer handles. addBufHandle registers a handle
 * under its transaction and releaseAll later releases them together. Both methods are synchronized
 * on this object, so calls from different threads do not interleave on the map.
 */
package com.tibco.tibems.tibemsd.internal.db;

import com.tibco.tibems.tibemsd.internal.BufHandle;

import java.util.HashMap;
import java.util.LinkedList;

import org.hibernate.Transaction;

/**
 * 
 * Maps Hibernate transactions to their buffer handles
 */
public class NativeBufHandleManagement {
	public HashMap<Object, LinkedList<BufHandle>> bufHandleMap = new HashMap<Object, LinkedList<BufHandle>>();

	public synchronized void addBufHandle(Transaction txn, BufHandle handle) {
		LinkedList<BufHandle> bufHandleList = null;

		// A null handle still creates an empty list for the transaction, so a later releaseAll
		// finds an entry.
		if ((bufHandleList = bufHandleMap.get(txn)) == null) {
			bufHandleList = new LinkedList<BufHandle>();
			bufHandleMap.put(txn, bufHandleList);
		}

		if (handle != null)
			bufHandleList.add(handle);
	}

	public synchronized void releaseAll(Transaction txn) {
		LinkedList<BufHandle> bufHandleList = null;

		// The entry is removed before release, so a repeated call for the same transaction returns
		// at once.
		if ((bufHandleList = bufHandleMap.remove(txn)) == null)
			return;

		for (BufHandle handle : bufHandleList) {
			if (handle != null)
				handle.release();
		}

		if (bufHandleList != null) {
			bufHandleList.clear();
			bufHandleList = null;
		}
	}

}
