package com.tibco.tibems.tibemsd.internal.db;

import java.util.HashMap;
import java.util.UUID;

/**
 * Creates DataStore instances and keeps them by store name.
 *
 */
public class DataStoreManager {

	/**
	 * Keyed by store name, and entries are never removed.
	 */
	private HashMap<Object, Object> m_dataStores = null;
	
	// uniqueInstanceId is passed to every DataStore created by this manager
	private String	m_uniqueInstanceId = null;
	
    /**
     * Constructor will create a uniqueInstanceId.
     */
	public DataStoreManager() {
		m_dataStores = new HashMap<Object, Object>();
		// Each manager gets its own random id, so stores from two managers carry different ids.
		m_uniqueInstanceId = UUID.randomUUID().toString();
	}

    /**
     * Create a DataStore, or return the existing one with the same name.
     * @param storeName
     * @param driverName
     * @param driverURL
     * @param driverUser
     * @param driverPassword
     * @param driverDialect
     * @return the DataStore
     * @throws Exception
     */
	public DataStore createStore(String storeName, String driverName,
			String driverURL, String driverUser, String driverPassword,
			String driverDialect) throws Exception {
		DataStore dataStore = null;

		// A repeated name returns the existing store and ignores the new driver arguments.
		if (!m_dataStores.containsKey(storeName)) {
			dataStore = new DataStore(storeName, driverName, driverURL,
					driverUser, driverPassword, driverDialect, m_uniqueInstanceId);
			dataStore.m_dataStoreMgr = this;

			try {
				// HashMap accepts a null key, so a null storeName is stored like any other name.
				m_dataStores.put(storeName, dataStore);
			} catch (Exception e) {
				throw new Exception ("datastore create failed");
			}
		} else {
			dataStore = (DataStore) m_dataStores.get(storeName);
		}

		return dataStore;
	}

	public String getUniqueInstanceId() {
		return m_uniqueInstanceId;
	}
}
