/*
 * Persists a map entry tree node by node through a MapEntryDao, which must be set first. Each
 * child's parent id is filled from its parent's saved id. Hibernate failures are rethrown as
 * EMSDataStoreException with the original linked.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Entity Data Access Object for message store map.
 */
public class MapEntryTreeDao {
	private MapEntryDao mapEntryDao;

	public MapEntryTreeDao() {

	}

	public void setMapEntryDao(MapEntryDao mapEntryDao) {
		this.mapEntryDao = mapEntryDao;
	}

	/**
	 * Precondition: setMapEntryDao has been called; otherwise this throws before touching the
	 * session.
	 */
	public void saveOrUpdate(MapEntryTree mapTree, Session session) throws EMSDataStoreException {
		try {
			if (mapEntryDao == null)	throw new EMSDataStoreException("no data access object set to store mapEntry");
			List<Node<MapEntry>> nodes = mapTree.convertTreeToList();

			int listSize = nodes.size();
			// An empty list makes the bound -1, so the loop does not run.
			for (int i = 0; i < listSize - 1; i++) { //The last node is root.
				Node<MapEntry> node = nodes.get(i);
				MapEntry entry = node.getData();
				mapEntryDao.saveOrUpdate(entry, session);
				// Read only after saving, because Hibernate assigns a generated id to a new entity
				// during save; reading it before would give null.
				Long parentId = entry.getId();
				for (Node<MapEntry> child : node.getChildren()) {
					MapEntry data = child.getData();
					data.setParentId(parentId);
					mapEntryDao.saveOrUpdate(data, session);
				}
			}
		} catch (HibernateException e) {
			EMSDataStoreException emsExcep =  new EMSDataStoreException("failed to store the mapentry tree");
			emsExcep.setLinkedException(e);
			throw emsExcep;
		}
	}
}
