package com.tibco.tibems.tibemsd.internal.db;

import org.hibernate.Session;

/**
 * Entity Data Access Object For map entry object(hibernate).
 */
public class MapEntryDao {


	public void remove(MapEntry entry, Session session) {
		session.delete(entry);
	}

	/**
	 * Saves a new map entry object or updates an existing one.
	 *
	 * @return id of the map entry.
	 */
	public Long saveOrUpdate(MapEntry entry, Session session) {
		// No id yet: save, which returns the generated identifier; this cast expects it to be a
		// Long.
		if (entry.getId() == null) {
			return (Long) session.save(entry);
		}
		else {
			session.update(entry);
			return entry.getId();
		}

	}
}
